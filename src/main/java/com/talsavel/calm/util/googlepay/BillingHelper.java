/*
 * Wraps a billing helper session for two flows: buying a subscription and checking whether one is
 * owned. Callers get the lazily created shared instance from getInstance. Each flow replaces the
 * iabHelper field with a new helper and starts its asynchronous setup. On success, the flow either
 * launches the subscription purchase or queries the inventory, and reports back through the
 * caller's callback. Error codes are -1000 when setup is refused, 1 when setup fails, and 0 when
 * the field was cleared before setup finished; a failed purchase passes on the billing response
 * code. The host activity must forward its results to handleActivityResult so the current helper
 * can finish a purchase.
 */
package com.talsavel.calm.util.googlepay;

import android.app.Activity;
import android.content.Intent;

/**
 * Helps with Google Play Billing (In-App Purchases).
 */
public class BillingHelper {

    /**
     * The handle to the IabHelper controlling this BillingHelper instance.
     */
    public IabHelper iabHelper;

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * iabHelper field.
     */
    private static BillingHelper instance;

    /**
     * Requests shared instance of the BillingHelper class.
     */
    public static BillingHelper getInstance() {
        if (instance == null) {
            instance = new BillingHelper();
        }

        return instance;
    }

    /**
     * Disposes the current IabHelper, if any, and clears the reference to it.
     */
    public void dispose() {
        // Any exception from the helper's own dispose is swallowed, so this method does not throw.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception e) {
                // ignored
            }
        }

        // The field is cleared even if dispose threw. After this, handleActivityResult returns
        // false, and a setup that is still pending reports error 0.
        iabHelper = null;
    }

    public static boolean isSetupAllowed(Activity activity, boolean debug) {
        return true;
    }

    /**
     * Starts the actual process of purchasing the item.
     */
    public void startPurchase(final Activity activity, final String sku, final int requestCode, final GooglePayCallback callback) {
        if (!isSetupAllowed(activity, false)) {
            callback.onError(-1000);
            return;
        }

        // Each call builds a new helper. handleActivityResult and dispose then act on the helper
        // from the most recent startPurchase or checkSubscription call.
        iabHelper = new IabHelper(activity,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        iabHelper.startSetup(result -> {
            com.jayfeng.lesscode.core.LogLess.$d("startSetup-isSuccess-- >" + result.isSuccess());
            com.jayfeng.lesscode.core.LogLess.$d("startSetup-Message-- >" + result.getMessage());
            if (!result.isSuccess()) {
                com.jayfeng.lesscode.core.LogLess.$d("startSetup In-app Billing: " + result);
                callback.onError(1);
                return;
            }

            // The field is read again inside the callback because dispose may have run while setup
            // was in progress.
            if (iabHelper == null) {
                callback.onError(0);
                return;
            }

            // The purchase listener only runs once the host activity passes the matching
            // requestCode through handleActivityResult. On success the purchase's SKU goes to the
            // callback; otherwise the response code does.
            iabHelper.launchSubscriptionPurchaseFlow(activity, sku, requestCode, (result1, purchase) -> {
                if (result1.isSuccess()) {                // result is a success
                    com.jayfeng.lesscode.core.LogLess.$d("launchSubscriptionPurchaseFlow: " + result1);
                    callback.onSuccess(purchase.getSku());
                } else {                                      // result is not a success
                    callback.onError(result1.getResponse());
                }
            });
        });
    }

    public void checkSubscription(final Activity activity, final SubscriptionCallback callback) {
        if (!isSetupAllowed(activity, false)) {
            callback.onError(-1000);
            return;
        }
        iabHelper = new IabHelper(activity,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.startSetup(result -> {
            com.jayfeng.lesscode.core.LogLess.$d("startSetup-isSuccess-- >" + result.isSuccess());
            com.jayfeng.lesscode.core.LogLess.$d("startSetup-Message-- >" + result.getMessage());
            if (!result.isSuccess()) {
                com.jayfeng.lesscode.core.LogLess.$d("startSetup In-app Billing: " + result);
                callback.onError(1);
                return;
            }

            if (iabHelper == null) {
                callback.onError(0);
                return;
            }
            // The listener never looks at the query result's success flag. A null inventory is the
            // only failure it treats as not subscribed.
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (inv == null) {
                        callback.onResult(false);
                        return;
                    }
                    // Any of these lookups may come back null, and the check below treats null as
                    // not subscribed.
                    Purchase p1m = inv.getPurchase("1com.felix.calm");
                    Purchase p3m = inv.getPurchase("3com.felix.calm");
                    Purchase p12m = inv.getPurchase("12com.felix.calm");

                    // subscribed if any of the known subscriptions is in the purchased state
                    if ((p1m != null && p1m.purchaseState == 0) || (p12m != null && p12m.purchaseState == 0) ||
                            (p3m != null && p3m.purchaseState == 0)) {
                        callback.onResult(true);
                        return;
                    }
                    callback.onResult(false);
                }
            });
        });
    }

    /**
     * Forwards an activity result to the current IabHelper, if there is one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller that no helper took the result, so the caller handles
        // it itself.
        if (iabHelper == null) {
            return false;
        }

        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
