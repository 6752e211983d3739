package com.android.vending.billing;

/** Stand-in for the billing library's product details: the product id. */
public class SkuDetails {
    private final String mSku;

    public SkuDetails(String sku) {
        mSku = sku;
    }
}
