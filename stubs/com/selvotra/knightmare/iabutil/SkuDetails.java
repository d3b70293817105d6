// Stand-in for the Play in-app billing helper (Play billing is not part of this build; see IabHelper).
package com.selvotra.knightmare.iabutil;

public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
