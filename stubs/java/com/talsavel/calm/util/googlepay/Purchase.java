// Stand-in for the Google Play billing sample's Purchase: a purchased product and its state (0 = purchased).
package com.talsavel.calm.util.googlepay;

public class Purchase {

    String sku;
    int purchaseState;

    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }
}
