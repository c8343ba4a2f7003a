/*
 * Holds one registered INotifyMessage in a lazily created singleton. A later setNotifyMessage
 * replaces the earlier listener, and messages sent while no listener is set are dropped.
 */
package com.talsavel.jypay.util;

public class NotifyMessageManager {

    private static NotifyMessageManager mManager;
    private INotifyMessage mNotifyMessage;

    public static NotifyMessageManager getInstance() {
        synchronized (NotifyMessageManager.class) {
            if (mManager == null) {
                mManager = new NotifyMessageManager();
            }
        }
        return mManager;
    }

    public void setNotifyMessage(INotifyMessage notifyMessage) {
        this.mNotifyMessage = notifyMessage;
    }

    /**
     * Package-private, so callers outside the util package go through BridgeUtils.
     */
    void sendMessage(String message) {
        if (mNotifyMessage != null) {
            mNotifyMessage.sendMessage(message);
        }
    }
}
