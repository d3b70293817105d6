// Stand-in for the Amazon in-app purchasing SDK (a store that answers unpaid; see PurchasingManager).
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;

    Receipt(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return "CONSUMABLE";
    }

    public String getPurchaseToken() {
        return "";
    }

    public String getSubscriptionPeriod() {
        return "";
    }
}
