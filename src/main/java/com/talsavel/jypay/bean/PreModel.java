/*
 * Holds one prepay request; the prepay managers send its body and stype to the server, and sinfo
 * is filled only on the sinfo/stype path.
 */
package com.talsavel.jypay.bean;

/**
 * 预支付订单数据模型
 */
public class PreModel {

    public String sinfo;
    public int stype;
    public String body;  //预支付订单信息
}
