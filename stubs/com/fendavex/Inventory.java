/*
 * Stand-in for the Play in-app billing helper's inventory: SKU details and owned purchases.
 */
package com.fendavex;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
