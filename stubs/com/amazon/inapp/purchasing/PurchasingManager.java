// Stand-in for the Amazon in-app purchasing SDK: an app store that answers unpaid. It holds a
// plain price list, PRICES, with a printable price for each SKU that AmazonBillingInterface asks
// about. The SDK is available; item data answers SUCCESSFUL with an Item for each asked SKU on
// the list (the others are unavailable); a purchase answers FAILED and purchase updates
// SUCCESSFUL with no receipts. Only a test's own setPaid(true) makes the next purchases succeed.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
    private static final Map<String, String> PRICES = new HashMap<String, String>();

    static {
        PRICES.put("currency1", "$0.99");
        PRICES.put("currency2", "$1.99");
        PRICES.put("currency3", "$3.99");
        PRICES.put("currency4_2", "$7.99");
        PRICES.put("unlockworld2_managed", "$1.99");
        PRICES.put("unlockworld3_managed", "$1.99");
        PRICES.put("unlockworld4_managed", "$1.99");
        PRICES.put("specialoffer_2_managed", "$4.99");
    }

    private static BasePurchasingObserver sObserver;
    private static int sRequests;
    private static boolean sPaid;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
        observer.onSdkAvailable(false);
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        String id = String.valueOf(++sRequests);
        Map<String, Item> items = new HashMap<String, Item>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (PRICES.containsKey(sku)) {
                items.put(sku, new Item(sku, PRICES.get(sku)));
            } else {
                unavailable.add(sku);
            }
        }
        ItemDataResponse.ItemDataRequestStatus status = unavailable.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        sObserver.onItemDataResponse(new ItemDataResponse(id, status, unavailable, items));
        return id;
    }

    public static String initiatePurchaseRequest(String sku) {
        String id = String.valueOf(++sRequests);
        sObserver.onPurchaseResponse(sPaid
                ? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku))
                : new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
        return id;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        String id = String.valueOf(++sRequests);
        sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id));
        return id;
    }
}
