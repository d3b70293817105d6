// Stand-in for the Play in-app billing helper (Play billing is not part of this build; see IabHelper).
package com.selvotra.knightmare.iabutil;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String toString() {
        return "Purchase: " + mSku;
    }
}
