// Stand-in for the Google Play billing service and its sample's IabHelper. There is no Play Store here: setup
// succeeds, the inventory holds no purchase and a purchase flow ends unpaid (user cancelled). Only a test's own
// call to addPurchaseForTest gives the inventory a purchase, which a purchase flow for that product then returns.
package com.talsavel.calm.util.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private final String base64PublicKey;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /** For tests only: records a paid purchase of the product, as the Play Store would after payment. */
    public static synchronized void addPurchaseForTest(String sku) {
        ownedPurchases.put(sku, new Purchase(sku, 0));
    }

    /** For tests only: forgets every purchase addPurchaseForTest recorded. */
    public static synchronized void clearPurchasesForTest() {
        ownedPurchases.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Always succeeds and binds no billing service; the sample's helper reports failure when
        // billing is unavailable.
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        // Runs even before startSetup or after dispose, where the sample's helper throws
        // IllegalStateException.
        final Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = ownedPurchases.get(sku);
        }
        final IabResult result = purchase != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled. Not paid.");
        // Answers at once with no purchase screen; the sample's helper opens the Play purchase
        // activity and answers only from handleActivityResult.
        handler.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(ownedPurchases);
        }
        handler.post(() -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    /** No purchase flow waits on an activity result here, so none is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        context = null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
}
