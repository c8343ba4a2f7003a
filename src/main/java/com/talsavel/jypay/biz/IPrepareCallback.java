/*
 * Reports whether a prepay order request succeeded, with a message in either case.
 */
package com.talsavel.jypay.biz;

/**
 * 预支付订单回调
 */
public interface IPrepareCallback {

    void onSuccess(String resultMsg);

    void onFail(String failMsg);
}
