/*
 * Setup success, inventory and consume answers are posted to the main looper, so they arrive after
 * the call returns. A purchase is failed with code 1 inside ProcessActivityResult, which accepts
 * only request code 10001 while an item is pending.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Google Play billing library (the store is not here). It answers unpaid: setup
 * succeeds and the store lists every product asked for, but a purchase flow started here always
 * fails, nothing is owned and so nothing can be consumed. Answers arrive on the main thread.
 */
public class GooglePlayBilling {
    private static final String TAG = "GooglePlayBilling";
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Activity mActivity;
    private final GooglePlayBillingListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDebugLog;
    private String mPendingItem;

    public GooglePlayBilling(Activity activity, GooglePlayBillingListener listener) {
        mActivity = activity;
        mListener = listener;
        mHandler.post(() -> {
            mSetupDone = true;
            mListener.onBillingInitSuccess();
        });
    }

    public void EnableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean CanMakePurchases() {
        return mSetupDone;
    }

    public void LoadInventory(String[] skus) {
        Inventory inventory = new Inventory();
        for (String sku : skus)
            inventory.addSku(new SkuDetails(sku));
        mHandler.post(() -> mListener.onInventoryLoadSuccess(inventory));
    }

    public void PurchaseItem(String itemId, String payload) {
        log("PurchaseItem " + itemId);
        mPendingItem = itemId;
        mActivity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", itemId).putExtra("payload", payload), PURCHASE_REQUEST_CODE);
    }

    public void ConsumeItem(String itemId) {
        mHandler.post(() -> mListener.onConsumeFailed(RESULT_ITEM_NOT_OWNED, "Item not owned: " + itemId));
    }

    public boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE || mPendingItem == null)
            return false;
        log("Purchase result " + resultCode + " for " + mPendingItem + ": not paid");
        mPendingItem = null;
        mListener.onPurchaseFailed(RESULT_USER_CANCELED, "Purchase not paid");
        return true;
    }

    public void Destroy() {
        mSetupDone = false;
        mPendingItem = null;
    }

    private void log(String text) {
        if (mDebugLog)
            Log.d(TAG, text);
    }
}
