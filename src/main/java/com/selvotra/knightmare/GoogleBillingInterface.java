/*
 * Wraps an in-app billing helper so the game can learn which products it owns, show their prices,
 * buy them and consume them. The constructor starts helper setup. On success, an asynchronous
 * inventory query fills mInventory and sets mSkuInfoLoaded, and billingAvailable and
 * getPrintablePrice depend on that flag. A purchase starts in requestPurchase, and the activity
 * forwards its result to purchaseResult so the helper can finish the flow; the purchase listener
 * then records the purchase and unlocks the product. requestPendingPurchases unlocks every owned
 * SKU, or, if it is called before the inventory arrives, sets a flag so the inventory listener
 * runs it later.
 */
package com.selvotra.knightmare;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.selvotra.knightmare.iabutil.IabHelper;
import com.selvotra.knightmare.iabutil.IabResult;
import com.selvotra.knightmare.iabutil.Inventory;
import com.selvotra.knightmare.iabutil.Purchase;

import java.util.ArrayList;

/**
 * mInventory and mSkuInfoLoaded are assigned only in the inventory listener and are never reset,
 * so once billing is loaded it stays loaded for the life of the object.
 */
public class GoogleBillingInterface implements BillingInterface
{

    // The helper object
    private IabHelper mHelper;

    /**
     * The activity serves as the helper's context, as the host for the purchase flow and as the
     * target of the result dialog.
     */
    private KnightmareShell mContext;

    // Set once the inventory query has succeeded
    private boolean mSkuInfoLoaded = false;

    /**
     * Null until the first successful inventory query. After that, the purchase and consume
     * listeners add and remove entries, so ownership checks stay current without a new query.
     */
    private Inventory mInventory;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Pending purchases were requested before the inventory was loaded
    private boolean mOrderCheckPending = false;

    private static final String TAG = "Knightmare Billing";

    /**
     * The same list object is handed to the inventory query in the constructor and walked in
     * requestPendingPurchases.
     */
    private ArrayList<String> mSkuList;

    /**
     * Setup is asynchronous, so the constructor returns before billing is ready. If setup fails,
     * no inventory query is made, mSkuInfoLoaded stays false, and billingAvailable reports false
     * for the life of the object.
     */
    public GoogleBillingInterface(KnightmareShell context, final ArrayList<String> skuList, String base64EncodedPublicKey)
    {
        mContext = context;
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // Helper debug logging is turned on unconditionally.
        mHelper.enableDebugLogging(true);
        mSkuList = skuList;

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                                       {
                                           public void onIabSetupFinished(IabResult result)
                                           {
                                               Log.d(TAG, "Setup finished.");

                                               if (!result.isSuccess())
                                               {
                                                   // Oh noes, there was a problem.
                                                   Log.d(TAG, "Problem setting up in-app billing: " + result);
                                                   return;
                                               }
                                               else
                                               {
                                                   // IAB is fully set up. Now, let's get an inventory of stuff we own.
                                                   Log.d(TAG, "Setup successful. Querying inventory.");
                                                   // The result arrives in mGotInventoryListener, which
                                                   // stores the inventory and raises the loaded flag.
                                                   mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                                               }
                                           }
                                       });
    }

    /**
     * Left empty because all setup happens in the constructor, so calling start has no effect.
     */
    public void start(KnightmareShell activity, Handler handler)
    {
        // Not needed.
    }

    public void requestPurchase(String productId)
    {
        // Completion is asynchronous: mPurchaseFinishedListener receives the outcome only after
        // the activity result has been forwarded through purchaseResult.
        mHelper.launchPurchaseFlow(mContext, productId, RC_REQUEST, mPurchaseFinishedListener);
    }

    public boolean purchaseResult( int requestCode, int resultCode, Intent data )
    {
        // The activity must pass its results through here for a purchase to complete; the helper's
        // boolean answer is returned unchanged.
        return mHelper.handleActivityResult( requestCode, resultCode, data );
    }

    public boolean billingAvailable()
    {
        // True only after a successful inventory query. No code sets it back to false.
        return mSkuInfoLoaded;
    }

    public String getPrintablePrice(String sku)
    {
        // An empty string means no price is known, either because the inventory has not loaded or
        // because the inventory has no details for this SKU.
        String price = "";

        // The flag is checked first so that mInventory is never read while it is still null.
        if (mSkuInfoLoaded && mInventory.hasDetails(sku))
        {
            price = mInventory.getSkuDetails(sku).getPrice();
        }

        return price;
    }

    public boolean getSkuOwned(String sku)
    {
        // Reads the local inventory, which includes purchases added and consumptions erased by the
        // listeners below rather than a fresh server query.
        return mInventory.hasPurchase(sku);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
                                                                     {
                                                                         public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                                                                         {
                                                                             Log.d(TAG, "Query inventory finished.");

                                                                             // Is it a failure?
                                                                             if (result.isFailure())
                                                                             {
                                                                                 Log.d(TAG, "Failed to query inventory: " + result);
                                                                                 return;
                                                                             }
                                                                             else
                                                                             {
                                                                                 Log.d(TAG, "Query inventory was successful.");

                                                                                 // Stored before the flag is raised, so any code that
                                                                                 // sees the flag also finds the inventory.
                                                                                 mInventory = inventory;

                                                                                 mSkuInfoLoaded = true;

                                                                                 // Something might want to have requested this before we loaded the sku info
                                                                                 if (mOrderCheckPending)
                                                                                 {
                                                                                     // The flag is cleared before the call, and
                                                                                     // requestPendingPurchases now sees the loaded flag,
                                                                                     // so the unlock loop runs once.
                                                                                     mOrderCheckPending = false;
                                                                                     requestPendingPurchases();
                                                                                 }

                                                                             }

                                                                             Log.d(TAG, "Initial inventory query finished.");
                                                                         }
                                                                     };

    /**
     * Receives the outcome of consumeAsync calls made by consumeSku.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
                                                                   {
                                                                       public void onConsumeFinished(Purchase purchase, IabResult result)
                                                                       {
                                                                           Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                                                                           if (result.isSuccess())
                                                                           {
                                                                               // Successfully consumed, so drop it from the local inventory
                                                                               Log.d(TAG, "Consumption successful. Provisioning.");
                                                                               // Removing the entry makes getSkuOwned false for
                                                                               // this SKU, so later consumeSku calls do nothing
                                                                               // until the product is bought again. On failure the
                                                                               // purchase stays listed and can be consumed again
                                                                               // later.
                                                                               mInventory.erasePurchase(purchase.getSku());
                                                                           }
                                                                           else
                                                                           {
                                                                               Log.d(TAG, "Error while consuming: " + result);
                                                                           }
                                                                           Log.d(TAG, "End consumption flow.");
                                                                       }
                                                                   };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
                                                                        {
                                                                            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                                                                            {
                                                                                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                                                                                if (result.isFailure())
                                                                                {
                                                                                    // Response 1: the user cancelled
                                                                                    if (result.getResponse() == 1)
                                                                                    {
                                                                                        Log.d(TAG, "User cancelled purchase: " + result);
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        Log.d(TAG, "Error purchasing: " + result);
                                                                                    }
                                                                                    return;
                                                                                }

                                                                                else
                                                                                {
                                                                                    Log.d(TAG, "Purchase successful.");

                                                                                    // Recorded locally so that getSkuOwned and
                                                                                    // consumeSku see the purchase straight away.
                                                                                    mInventory.addPurchase(purchase);

                                                                                    // The game side is unlocked before the dialog is
                                                                                    // shown. The amount comes from External.getWorth for
                                                                                    // this SKU, and the 1 passed to the dialog is the
                                                                                    // same for every successful purchase.
                                                                                    External.getInstance().unlockProduct(mContext, purchase.getSku());
                                                                                    int amount = External.getWorth(purchase.getSku());
                                                                                    mContext.showPurchaseResultDialog(purchase.getSku(), 1, amount);
                                                                                }
                                                                            }
                                                                        };

    /**
     * Does nothing; the helper stays set up.
     */
    public void shutdown()
    {
    }

    /**
     * Returns false for the four currency SKUs and true for any other ID. For example,
     * currency_2_managed gives false and any other string gives true; compareTo equal to 0 means
     * an exact match.
     */
    private boolean isManagedPurchase(String productId)
    {
        boolean currency = false;

        if (    productId.compareTo("currency_1_managed") == 0 ||
                productId.compareTo("currency_2_managed") == 0 ||
                productId.compareTo("currency_3_managed") == 0 ||
                productId.compareTo("currency_4_managed") == 0 )
        {
            currency = true;
        }

        return !currency;
    }

    public void confirmPurchase(String productId)
    {
        // Only the four currency SKUs reach consumeSku; every other product stays owned.
        if (!isManagedPurchase(productId))
        {
            consumeSku(productId);
        }
    }

    public void consumeSku(String sku)
    {
        // Does nothing for a SKU that the local inventory does not list as purchased.
        if (getSkuOwned(sku))
        {
            // Call consumeAsync
            mHelper.consumeAsync(mInventory.getPurchase(sku), mConsumeFinishedListener);
        }
    }

    public void requestPendingPurchases()
    {
        // Before the inventory loads, this only records the request and the inventory listener
        // calls back in, so callers need not wait for setup.
        if (mSkuInfoLoaded)
        {
            // Unlock every owned product.
            for (int x = 0; x < mSkuList.size(); x++)
            {
                String sku = mSkuList.get(x);
                if (getSkuOwned(sku))
                {
                    // Each call unlocks every owned SKU again, including ones unlocked earlier.
                    External.getInstance().unlockProduct(mContext, sku);
                }
            }
        }
        else
        {
            mOrderCheckPending = true;
        }
    }
}
