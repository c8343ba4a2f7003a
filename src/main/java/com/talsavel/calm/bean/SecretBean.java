/*
 * Gathers request parameters at construction: a formatted timestamp, the version name, the device
 * IMEI and a fixed ProductId.
 */
package com.talsavel.calm.bean;

import android.content.Context;

import com.talsavel.calm.util.CommonUtils;

/**
 * 用来加密
 * 1.注册
 * 2.登录
 * 3.歌词请求
 * 4.音频请求
 * 5.全部音频
 * 6.给音频发送评论
 * 7.歌词发送评论
 * 8.评论列表
 */
public class SecretBean {
    public String TimeStap;
    public String Version;
    public String Imei;
    public int ProductId;

    public SecretBean(Context context) {
        // The time is read once here, so each request needs a new instance to carry a current
        // timestamp.
        this.TimeStap = CommonUtils.formatDateTime(System.currentTimeMillis());
        this.ProductId = 97;//97 代表冥想
        this.Version = CommonUtils.getVersionName(context);
        this.Imei = CommonUtils.getImei(context);
    }
}
