// Stand-in for the Amazon in-app purchasing SDK (a store that answers unpaid; see PurchasingManager).
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { FAILED, SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;
    private final Set<String> mUnavailable;
    private final Map<String, Item> mItems;

    ItemDataResponse(String requestId, ItemDataRequestStatus status, Set<String> unavailable, Map<String, Item> items) {
        mRequestId = requestId;
        mStatus = status;
        mUnavailable = unavailable;
        mItems = items;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailable;
    }

    public Map<String, Item> getItemData() {
        return mItems;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
