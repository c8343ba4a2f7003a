/*
 * User record built either blank or from one of three login results. Each constructor sets
 * loginType: -1 for blank, 1 for email, 2 for Facebook or Google, and 3 for WeChat. Only the
 * WeChat constructor keeps a Token; the email and Facebook/Google constructors set it to an empty
 * string. No constructor sets Status, Message, isFinishShare, priceTypes or productReward, so
 * these keep their Java defaults until assigned.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.List;

/**
 * Describe:用户数据模型
 * <p>
 */
public class UserModel implements Serializable {

    public int Status;
    public String Message;
    public String username;
    public String uid;
    public int isVip;
    public int isFinishShare; //是否参加过分享 0:没参加过 1:参加过
    public List<PriceType> priceTypes;//VIP价格

    public int loginType;//1 邮箱
    public String Token;

    public ProductReward productReward;//注册奖励

    /**
     * 初始化
     */
    public UserModel() {
        // Strings start empty rather than null, so uid, username and Token are non-null until a
        // setter changes them.
        uid = "";
        username = "";
        isVip = 0;
        loginType = -1;
        Token = "";
    }

    /**
     * 微信登录
     */
    public UserModel(LoginWxRect loginWxRect) {
        // isVip is not assigned here, so a WeChat login starts with isVip 0.
        this.uid = loginWxRect.uid;
        this.loginType = 3;
        this.Token = loginWxRect.Token;

        // The nickname is URL-decoded as UTF-8, so a+b becomes "a b" and %20 becomes a space; if
        // decoding throws, as it does on a null nickname or a broken % sequence, username stays
        // null.
        try {
            this.username = URLDecoder.decode(loginWxRect.nickname,"UTF-8");
        }catch (Exception e){
            ;
        }

    }

    /**
     * 邮箱登录
     */
    public UserModel(EmailUser emailUser) {
        this.username = emailUser.username;
        this.uid = emailUser.uid;
        // The email and Facebook/Google constructors copy isVip from the login result.
        this.isVip = emailUser.isVip;
        this.loginType = 1;
        this.Token = "";
    }

    /**
     * Facebook 或者 Google 登录的赋值方法
     */
    public UserModel(CommonFbLoginRes commonFbLoginRes) {
        this.username = commonFbLoginRes.nickName;
        this.uid = commonFbLoginRes.uid;
        this.isVip = commonFbLoginRes.isVip;
        this.loginType = 2;
        this.Token = "";
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }


    /**
     * PriceType is an inner, non-static class: each instance needs and keeps its enclosing
     * UserModel, so serializing a PriceType also writes that UserModel.
     */
    public class PriceType implements Serializable {
        /**
         * type : 1
         * pricename : month
         * aliprice : 0.01
         * wxprice : 0.01
         */

        public int type;
        public String pricename;
        public double aliprice;
        public double wxprice;

        @Override
        public String toString() {
            return "PriceType{" +
                    "type=" + type +
                    ", pricename='" + pricename + '\'' +
                    ", aliprice=" + aliprice +
                    ", wxprice=" + wxprice +
                    '}';
        }

    }

    /**
     * Prints Token and nests priceTypes and productReward through their own toString.
     */
    @Override
    public String toString() {
        return "UserModel{" +
                "Status=" + Status +
                ", Message='" + Message + '\'' +
                ", username='" + username + '\'' +
                ", uid='" + uid + '\'' +
                ", isVip=" + isVip +
                ", loginType=" + loginType +
                ", Token='" + Token + '\'' +
                ", priceTypes=" + priceTypes +
                ", isFinishShare=" + isFinishShare +
                ", productReward=" + productReward +
                '}';
    }
}
