// Stand-in for the Amazon in-app purchasing SDK (a store that answers unpaid; see PurchasingManager).
package com.amazon.inapp.purchasing;

public class Item {
    private final String mSku;
    private final String mPrice;

    public Item(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getItemType() {
        return "CONSUMABLE";
    }
}
