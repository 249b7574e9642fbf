/*
 * Owned purchases keyed by SKU, filled only from this package through addPurchase and queried with
 * hasPurchase.
 */
package com.dp.ezfolderplayer.free.commerce.billing;

import java.util.HashMap;
import java.util.Map;

/** The items the user owns, by SKU. */
public class BillingInventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
