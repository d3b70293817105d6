// Stand-in for the Play in-app billing helper: a store that answers unpaid. It holds a plain price
// list, PRICES, with a printable price for each product id that External asks about. Setup and
// the inventory query succeed (posted to the main looper) with no purchases, and the query gives
// SkuDetails for each asked sku on the list. launchPurchaseFlow opens the store's purchase screen
// (an Intent naming the sku) with startActivityForResult for the request code and keeps the
// request; handleActivityResult for that request code answers "user cancelled" (response 1)
// unless a test's own setPaid(true) made it pay. consumeAsync succeeds and reports.
package com.selvotra.knightmare.iabutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static final String ACTION_PURCHASE = "com.selvotra.knightmare.iabutil.PURCHASE";

    private static final Map<String, String> PRICES = new HashMap<String, String>();

    static {
        PRICES.put("currency_1_managed", "$0.99");
        PRICES.put("currency_2_managed", "$1.99");
        PRICES.put("currency_3_managed", "$3.99");
        PRICES.put("currency_4_managed", "$7.99");
        PRICES.put("unlockworld2_managed", "$1.99");
        PRICES.put("unlockworld3_managed", "$1.99");
        PRICES.put("unlockworld4_managed", "$1.99");
        PRICES.put("specialoffer_2_managed", "$4.99");
    }

    private static boolean sPaid;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode = -1;
    private String mSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                if (PRICES.containsKey(sku)) {
                    inventory.addSkuDetails(sku, new SkuDetails(PRICES.get(sku)));
                }
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        activity.startActivityForResult(new Intent(ACTION_PURCHASE, Uri.fromParts("sku", sku, null)), requestCode);
        mRequestCode = requestCode;
        mSku = sku;
        mPurchaseListener = listener;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (sPaid) {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(mSku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }
}
