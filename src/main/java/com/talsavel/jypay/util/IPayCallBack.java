/*
 * A two-way outcome callback; onFailed carries a code such as 1013 from MethodPay.
 */
package com.talsavel.jypay.util;

/**
 * 支付结果回调接口
 */
public interface IPayCallBack {

    void onSuccess();

    void onFailed(String msg);
}
