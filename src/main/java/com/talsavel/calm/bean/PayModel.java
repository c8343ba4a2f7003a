package com.talsavel.calm.bean;

public class PayModel {
    //PayType 支付类型 1:支付宝 2:微信
    public int payType;
    public int type;//VipType，1：月会员，2：季会员，3：年会员 4：50课程 5：100课程
    public String price;//价格
    public int docid;//详情页id

    @Override
    public String toString() {
        // Labels type as VipType and payType as PayType, the names used in the field comments.
        return "[" +
                "PayType=" + payType +
                ", VipType=" + type +
                ", price=" + price +
                ", docid=" + docid +
                ']';
    }
}
