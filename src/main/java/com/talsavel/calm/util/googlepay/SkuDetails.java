/*
 * Parses one SKU details JSON string into fields and keeps the raw text for toString. itemType is
 * stored as given and is not read from the JSON.
 */
package com.talsavel.calm.util.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String itemType;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // Throws JSONException if the text is not a JSON object. optString yields an empty string
        // for any missing key, so absent fields never fail.
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
