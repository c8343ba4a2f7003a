/*
 * A single-method listener that NotifyMessageManager hands each pay status string to.
 */
package com.talsavel.jypay.util;

/**
 * 接收微信支付结果（"success" / "nopay" / "failure"）
 */
public interface INotifyMessage {

    void sendMessage(String message);
}
