/*
 * Stand-in for the Play in-app billing helper. There is no store here: setup succeeds, the store
 * knows the SKU details and owned purchases in skuDetails and owned (empty unless a test fills
 * them), a purchase is unpaid unless a test sets paid, and consuming removes an owned purchase.
 * As with the real helper, each listener is called through the main looper after the call returns.
 */
package com.fendavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    static final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    static boolean paid = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;
    private int mRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        // the stand-in has no more to log
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        report(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        inv.mPurchaseMap.putAll(owned);
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                if (skuDetails.containsKey(sku)) {
                    inv.mSkuMap.put(sku, skuDetails.get(sku));
                }
            }
        }
        report(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        final Purchase purchase = paid ? new Purchase(sku) : null;
        if (purchase != null) {
            owned.put(sku, purchase);
        }
        report(new Runnable() {
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid: " + sku), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    /** No purchase screen is started here; only the helper's own request code is its. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == mRequestCode;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean consumed = owned.remove(purchase.getSku()) != null;
        report(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, consumed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void dispose() {
        mDisposed = true;
    }

    private void report(final Runnable call) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    call.run();
                }
            }
        });
    }
}
