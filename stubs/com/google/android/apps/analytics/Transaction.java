// Stand-in for the analytics SDK: one transaction.
package com.google.android.apps.analytics;

public class Transaction {
    private final String mText;

    private Transaction(String text) { mText = text; }

    /**
     * Keeps only joined text; the SDK's Transaction has getters per field.
     */
    @Override public String toString() { return mText; }

    public static class Builder {
        private final String mOrderId;
        private final double mTotal;
        private String mStoreName = "";

        public Builder(String orderId, double total) { mOrderId = orderId; mTotal = total; }
        public Builder setStoreName(String storeName) { mStoreName = storeName; return this; }
        public Transaction build() { return new Transaction(mOrderId + " " + mTotal + " " + mStoreName); }
    }
}
