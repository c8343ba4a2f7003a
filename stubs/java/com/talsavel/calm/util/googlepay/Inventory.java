// Stand-in for the Google Play billing sample's Inventory: the purchases owned, by product id.
package com.talsavel.calm.util.googlepay;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Map<String, Purchase> purchases) {
        this.purchases.putAll(purchases);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
