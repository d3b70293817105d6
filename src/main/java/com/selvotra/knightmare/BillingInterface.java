/*
 * Declares the billing operations the game shell calls on a store backend; the Amazon
 * implementation registers its store callbacks in start, so call start first.
 */
package com.selvotra.knightmare;

import android.content.Intent;
import android.os.Handler;

public interface BillingInterface {
	void start(KnightmareShell a, Handler h);
	String getPrintablePrice(String productId);
	void requestPurchase(String productId);
	/**
	 * The Amazon implementation returns true only after an item data request has succeeded.
	 */
	boolean billingAvailable();
	void requestPendingPurchases();
	boolean purchaseResult(int requestCode, int responseCode, Intent data);
	void shutdown();
	void confirmPurchase(String purchaseToken);
}
