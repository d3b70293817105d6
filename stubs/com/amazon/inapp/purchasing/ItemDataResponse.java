// Stand-in for the Amazon in-app purchasing SDK (a store that answers unpaid; see PurchasingManager).
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { FAILED, SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS }

    private final String mRequestId;
    private final Set<String> mUnavailable;

    ItemDataResponse(String requestId, Set<String> unavailable) {
        mRequestId = requestId;
        mUnavailable = unavailable;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return ItemDataRequestStatus.FAILED;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailable;
    }

    public Map<String, Item> getItemData() {
        return new HashMap<String, Item>();
    }

    public String getRequestId() {
        return mRequestId;
    }
}
