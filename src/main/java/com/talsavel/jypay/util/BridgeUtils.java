/*
 * A lazily created single bridge that logs a pay status and forwards it to NotifyMessageManager,
 * giving code outside the util package a way to reach that class's package-private sendMessage.
 */
package com.talsavel.jypay.util;

/**
 * 将微信支付结果交给已注册的 INotifyMessage
 */
public class BridgeUtils {

    private static BridgeUtils mBridge;

    public static BridgeUtils getInstance() {
        synchronized (BridgeUtils.class) {
            if (mBridge == null) {
                mBridge = new BridgeUtils();
            }
        }
        return mBridge;
    }

    public void setResult(String status) {
        JyPayLog.i("FFF", "BridgeUtils-setResult-->" + status);
        NotifyMessageManager.getInstance().sendMessage(status);
    }
}
