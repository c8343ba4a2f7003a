/*
 * Static holders for the two prepay order addresses, null until something assigns them.
 */
package com.talsavel.jypay.bean;

/**
 * 预支付订单地址（Base64 文本，由 JyApi.init 设置）
 */
public class UrlBean {

    public static String AliOrderPayUrl;
    public static String WechatOrderPayUrl;
}
