/*
 * Here only the two success callbacks for setup and inventory and the two failure callbacks for
 * purchase and consume are ever invoked.
 */
package com.android.vending.billing;

/** Stand-in for the billing library's listener: what the store answers. */
public interface GooglePlayBillingListener {
    void onBillingInitSuccess();

    void onBillingInitFailed(int code, String message);

    void onInventoryLoadSuccess(Inventory inventory);

    void onInventoryLoadFailed(int code, String message);

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseFailed(int code, String message);

    void onConsumeSuccess(Purchase purchase);

    void onConsumeFailed(int code, String message);
}
