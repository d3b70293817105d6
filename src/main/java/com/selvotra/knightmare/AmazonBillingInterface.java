package com.selvotra.knightmare;

import android.content.Intent;
import android.os.Handler;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBillingInterface implements BillingInterface {
	
	private static final String DEBUG_TAG = "RI-Amazon";
	KnightmareShell mActivity;
	boolean mBillingAvailable = false;
	Handler mHandler;
	HashMap<String, String> mPrices = new HashMap<String, String>();
	
	public class AmazonPurchaseObserver extends BasePurchasingObserver {
		public AmazonPurchaseObserver() {
			super(mActivity);
			DebugLog.d("Robot Invader", "Created Amazon Purchase Observer");
		}

		/**
		 * This is the callback for {@link PurchasingManager#initiateGetUserIdRequest()}.
		 * @param getUserIdResponse The response, includes the userId.
		 */
		@Override
		public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
			DebugLog.d("Robot Invader", "Got user id response.");
			DebugLog.i(DEBUG_TAG, "onGetUserIdResponse recieved: " +
					"Response -" +
					getUserIdResponse);
			

			DebugLog.i(DEBUG_TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				DebugLog.i(DEBUG_TAG, "RequestId:" + getUserIdResponse.getRequestId());
				DebugLog.i(DEBUG_TAG, "UserId:" + getUserIdResponse.getUserId());
			}
		}

		/**
		 * This is the callback for {@link PurchasingManager#initiateItemDataRequest(java.util.Set)}.
		 * 
		 * @param itemDataResponse
		 *            that encapsulates a response from the Amazon App Store for
		 *            item data.
		 */
		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
			DebugLog.d("Robot Invader", "Got item responses.");
			DebugLog.i(DEBUG_TAG, "onItemDataResponse recieved");
			DebugLog.i(DEBUG_TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
			DebugLog.i(DEBUG_TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
			switch(itemDataResponse.getItemDataRequestStatus()) {
			case FAILED:
				DebugLog.d("Robot Invader","Failed!");
				break;
			
			case SUCCESSFUL:
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				if (itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
					Iterator<String> unavailableItemIt = itemDataResponse.getUnavailableSkus().iterator();
					while(unavailableItemIt.hasNext()){
						String sku = unavailableItemIt.next();
						DebugLog.i(DEBUG_TAG, "Unavailable SKU:" + sku);
					}
				}

				DebugLog.d("Robot Invader","Success!");
				mBillingAvailable = true;
					   
				Map<String, Item> m = itemDataResponse.getItemData();				
				for(String key: m.keySet()){
					Item i = m.get(key);
					mPrices.put(i.getSku(), i.getPrice());
					DebugLog.d("Robot Invader","Item: "+i.getSku()+" - "+i.getPrice());
					DebugLog.i(DEBUG_TAG, "Item - Type:" + i.getItemType() + "SKU:" + i.getSku());
				}
			}
		}

		/**
		 * This is the callback for {@link PurchasingManager#initiatePurchaseRequest(String)}.
		 * 
		 * @param purchaseResponse
		 *            that encapsulates a response from the Amazon App Store for
		 *            a purchase request of a given item.
		 */
		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			DebugLog.i(DEBUG_TAG, "onPurchaseResponse recieved");
			DebugLog.i(DEBUG_TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case FAILED:
				mActivity.showPurchaseErrorDialog(3);
				break;
			case INVALID_SKU:
				mActivity.showPurchaseErrorDialog(4);
				break;
			case SUCCESSFUL:

				final String itemId = purchaseResponse.getReceipt().getSku();
				DebugLog.d("Robot Invader","Purchase Response successful:" + itemId);
				boolean showNotice = External.getInstance().unlockProduct(mActivity, itemId);
				
				if (showNotice)
				{
					int purchaseState = 1; //1 = Purchase Successful
					int amount = External.getWorth(itemId);
					
					mActivity.showPurchaseResultDialog(itemId, purchaseState, amount);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * This is the callback for {@link PurchasingManager#initiatePurchaseUpdatesRequest(Offset)}.
		 * 
		 * @param purchaseUpdatesResponse
		 *            the response, includes a list of previously purchased items.
		 */
		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			DebugLog.i(DEBUG_TAG, "onSdkAvailable recieved: " +
					"Response -" +
					purchaseUpdatesResponse);

			DebugLog.i(DEBUG_TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			DebugLog.i(DEBUG_TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
                // Get the receipts from the response.
                final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                for (final Receipt r : receipts) {
                	DebugLog.d("Robot Invader","Purchase Update :" + r.getSku());
                	External.getInstance().unlockProduct(mActivity, r.getSku());
                }

				final Set<String> revokedSKUs = purchaseUpdatesResponse.getRevokedSkus();
	            for (final String sku : revokedSKUs) {
	                // Revoked SKUs are only logged.
	                DebugLog.i(DEBUG_TAG, "Revoked Sku:" + sku);
	            }
	            break;
		
			default:
				break;
			}
		}

		private void printReceipt(Receipt r)
		{
			DebugLog.i(DEBUG_TAG, "Receipt: ItemType:" + r.getItemType() + " Token:" + r.getPurchaseToken() +
					" Sku:" + r.getSku() + "SubscriptionPeriod:" + r.getSubscriptionPeriod());
		}
		
		/**
         * Called when the SDK is available. Requests item data for the SKUs
         * to be purchased if no prices are known yet.
         * @param isSandboxMode if it is the sandbox mode.
         */
        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
        	DebugLog.d("Robot Invader", "SDK available (" + isSandboxMode +")");
        	DebugLog.i(DEBUG_TAG, "onSdkAvailable recieved: " +
					"Response -" +
					isSandboxMode);
            //load item Data for the SKUs to be purchased
            if (mPrices.isEmpty()){
            	Set<String> skus = new HashSet<String>();
            	skus.add("currency1");
                skus.add("currency2");
                skus.add("currency3");
                skus.add("currency4_2");
                skus.add("unlockworld2_managed");
                skus.add("unlockworld3_managed");
                skus.add("unlockworld4_managed");
                skus.add("specialoffer_2_managed");
                PurchasingManager.initiateItemDataRequest(skus);
            }
        }
	}
	
	/**
	 * Get the printable price of the item as returned by the Amazon Appstore.
	 * @param productId the product id
	 * @return a printable price of the product, or an empty string if unknown
	 */
	@Override
	public String getPrintablePrice(String productId) {
		String priceText = "";
        if (mPrices.containsKey(productId)) {
        	priceText  = mPrices.get(productId);
        }
        return priceText;
	}

	/**
	 * Request a purchase from Amazon Appstore.
	 * @param productId the SKU of the item to purchase
	 */
	@Override
	public void requestPurchase(String productId) {
		String requestId = PurchasingManager.initiatePurchaseRequest(productId);
		DebugLog.i(DEBUG_TAG, "Initiated Purchase Request with id:" + requestId);
	}

	/**
	 * @return true if billing is supported and enabled.
	 */
	@Override
	public boolean billingAvailable() {
		return mBillingAvailable;
	}

	/**
	 * Request a list of pending, unredeemed purchases from Amazon Appstore.
	 */
	@Override
	public void requestPendingPurchases() {
		if (mActivity != null) {
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			DebugLog.i(DEBUG_TAG, "Initiated Purchase Updates Request.");
		}
	}

	/**
	 * Called upon the result from the In-App item purchase dialog.
	 * @return always false.
	 */
	@Override
	public boolean purchaseResult(int requestCode, int responseCode, Intent data) {
		return false;
	}

	@Override
	/** Starts the billing interface initialisation. */
	public void start(KnightmareShell activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
        // Registers the purchase observer.
        DebugLog.d("Robot Invader", "Starting Amazon Billing Interface...");
        PurchasingManager.registerObserver(new AmazonPurchaseObserver());
	}
	
	/** Shut down the Amazon In-App Billing service. */
	@Override
	public void shutdown() {
		// Nothing to do.
	}

	/** Confirm that a purchase was received. */
	@Override
	public void confirmPurchase(String productId) {
		// Nothing to do.
	}

}
