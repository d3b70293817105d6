// Stand-in for the Amazon in-app purchasing SDK (a store that answers unpaid; see PurchasingManager).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return GetUserIdRequestStatus.FAILED;
    }

    public String getRequestId() {
        return "";
    }

    public String getUserId() {
        return "";
    }
}
