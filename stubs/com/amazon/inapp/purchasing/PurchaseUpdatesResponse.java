// Stand-in for the Amazon in-app purchasing SDK (a store that answers unpaid; see PurchasingManager).
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Always reports success with no receipts or revocations; the real SDK returns the store's actual
 * reply.
 */
public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String mRequestId;

    PurchaseUpdatesResponse(String requestId) {
        mRequestId = requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return PurchaseUpdatesRequestStatus.SUCCESSFUL;
    }

    public List<Receipt> getReceipts() {
        return new ArrayList<Receipt>();
    }

    public Set<String> getRevokedSkus() {
        return new HashSet<String>();
    }

    public String getRequestId() {
        return mRequestId;
    }
}
