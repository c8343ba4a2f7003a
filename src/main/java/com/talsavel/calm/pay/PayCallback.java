/*
 * Payment result callback: onSuccess receives a result string, onFailed receives nothing.
 */
package com.talsavel.calm.pay;

public interface PayCallback {
    void onSuccess(String payStringRes);

    void onFailed();
}
