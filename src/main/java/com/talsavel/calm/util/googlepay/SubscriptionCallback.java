/*
 * The answer of a subscription check: either a yes/no result or an error code.
 */
package com.talsavel.calm.util.googlepay;

/**
 * Result of BillingHelper.checkSubscription.
 */
public interface SubscriptionCallback {

    void onResult(boolean subscribed);

    void onError(int code);
}
