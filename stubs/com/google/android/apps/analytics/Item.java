// Stand-in for the analytics SDK: one item of a transaction.
package com.google.android.apps.analytics;

public class Item {
    private final String mText;

    private Item(String text) { mText = text; }

    /**
     * Keeps only joined text; the SDK's Item has a getter per field.
     */
    @Override public String toString() { return mText; }

    public static class Builder {
        private final String mText;
        private String mName = "";
        private String mCategory = "";

        public Builder(String orderId, String itemId, double cost, long quantity) {
            mText = orderId + " " + itemId + " " + cost + " x" + quantity;
        }
        public Builder setItemName(String name) { mName = name; return this; }
        public Builder setItemCategory(String category) { mCategory = category; return this; }
        public Item build() { return new Item(mText + " " + mName + " " + mCategory); }
    }
}
