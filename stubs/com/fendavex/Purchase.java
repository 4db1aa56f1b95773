/*
 * Stand-in for the Play in-app billing helper's purchase of one SKU.
 */
package com.fendavex;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String toString() {
        return "Purchase: " + mSku;
    }
}
