/*
 * Callback pair for a purchase: onSuccess receives the bought item's SKU, and onError receives one
 * of the codes listed below.
 */
package com.talsavel.calm.util.googlepay;

/**
 * Result of BillingHelper.startPurchase.
 */
public interface GooglePayCallback {

    void onSuccess(String sku);

    /**
     * -1000 setup not allowed, 1 setup failed, 0 helper disposed, otherwise the billing response code.
     */
    void onError(int code);
}
