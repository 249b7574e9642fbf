/*
 * Keeps one purchase's JSON text, reading productId as its SKU once at construction.
 */
package com.dp.ezfolderplayer.free.commerce.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, from the billing service's purchase data (JSON). */
public class Purchase {
    private final String json;
    private final String sku;

    public Purchase(String json) throws JSONException {
        this.json = json;
        // Malformed JSON or a missing productId throws, so every Purchase has a SKU.
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
