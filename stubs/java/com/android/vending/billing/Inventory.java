package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the billing library's inventory: the store's products and the owned purchases. */
public class Inventory {
    private final List<SkuDetails> mSkus = new ArrayList<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    void addSku(SkuDetails details) {
        mSkus.add(details);
    }

    public List<SkuDetails> getAllSku() {
        return mSkus;
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
