/*
 * Parses one store item's JSON description into its product id, type, price, title and
 * description, and keeps the raw JSON for toString.
 */
package com.calletor.photopoi.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String productId;
    String type;
    String price;
    String title;
    String description;
    String sku;
    String json; // contains all of the above.

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.sku = itemType;
        this.json = jsonSkuDetails;
        // Malformed JSON makes the constructor throw JSONException. optString turns any missing
        // key into an empty string, so the getters return "" rather than null.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
