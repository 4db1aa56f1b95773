/*
 * Stand-in for the Play in-app billing helper's details of one SKU: its price and currency.
 */
package com.fendavex;

public class SkuDetails {
    private final String mPrice;
    private final String mCurrency;

    SkuDetails(String price, String currency) {
        mPrice = price;
        mCurrency = currency;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
