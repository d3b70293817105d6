// Stand-in for the Amazon in-app purchasing SDK: an app store that answers unpaid. The SDK is
// available, item data FAILED, a purchase FAILED and purchase updates SUCCESSFUL with no
// receipts. Only a test's own setPaid(true) makes the next purchases succeed.
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public class PurchasingManager {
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
        sObserver.onItemDataResponse(new ItemDataResponse(id, new HashSet<String>(skus)));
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
