/*
 * Connects Unity calls to one shared GooglePlayBilling instance and reports its results back to a
 * named Unity object. Init stores the object name and creates the billing once. LoadStore,
 * PurchaseItem and ConsumeItem do nothing until that instance exists. Each listener callback sends
 * a message named after the event to the stored object, and skips it when no name is set; failure
 * messages carry "c" (code) and "m" (message). Inventory results are not sent in the message: they
 * are kept in ProductDetails and Purchases for the Unity side to read after
 * OnInventoryLoadSuccess. Destroy clears the instance, so a later Init or constructor call builds
 * a new one.
 */
package com.cymeza.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.GooglePlayBilling;
import com.android.vending.billing.GooglePlayBillingListener;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public final class PurchaseHelper {

    /**
     * Replaced on each successful inventory load and null until the first one.
     */
    public static SkuDetails[] ProductDetails;
    public static Purchase[] Purchases;

    private static final String LOG_TAG = "PurchaseHelper";
    private static String ReceiverName;
    private static GooglePlayBilling mBilling;

    /**
     * Sets up billing for the activity, as Init does, when none is set up yet.
     */
    public PurchaseHelper(Activity activity, String packageName) {
        Log.v(LOG_TAG, "PurchaseHelper [package=" + packageName + "]");

        SetUpBilling(activity);
    }

    @UnityCallable
    public static void Init(String objectName) {

        Log.v(LOG_TAG, "Init [ObjectName=" + objectName + "]");


        // Set before SetUpBilling so that init callbacks from a new billing can find the receiver.
        // When a billing already exists, Init only changes the receiver name.
        ReceiverName = objectName;

        SetUpBilling(UnityPlayer.currentActivity);

    }

    @UnityCallable
    public static boolean CanMakePurchases() {
        // Returns false before Init and after Destroy, whatever the billing object would report.
        return mBilling != null && mBilling.CanMakePurchases();
    }

    @UnityCallable
    public static void LoadStore(String identifiers) {

        if (mBilling == null) {
            Log.v(LOG_TAG, "LoadStore: Plugin is not inited!");
            return;
        }

        if (identifiers == null) {
            Log.v(LOG_TAG, "LoadStore: identifiersArray is null!");
            return;
        }

        // Identifiers are separated by ';', so "gems;coins" loads ["gems","coins"]. By
        // String.split rules a trailing ';' adds no empty entry, but "" gives one empty
        // identifier.
        final String[] identifiersArray = identifiers.split(";");

        // Loading is posted to the UI thread of the current Unity activity. The result arrives
        // later through onInventoryLoadSuccess or onInventoryLoadFailed.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBilling.LoadInventory(identifiersArray);
            }
        });
    }

    @UnityCallable
    public static void PurchaseItem(String itemId, String payload) {
        if (mBilling == null) {
            Log.v(LOG_TAG, "PurchaseItem: Plugin is not inited!");
            return;
        }

        // Unlike LoadStore and ConsumeItem, this call runs on the calling thread.
        mBilling.PurchaseItem(itemId, payload);
    }

    @UnityCallable
    public static void ConsumeItem(final String itemId) {
        if (mBilling == null) {
            Log.v(LOG_TAG, "ConsumeItem: Plugin is not inited!");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBilling.ConsumeItem(itemId);
            }
        });
    }

    @UnityCallable
    public static void Destroy() {

        if (mBilling != null) {
            mBilling.Destroy();
            mBilling = null;
        }
    }

    /**
     * Passes the hosting activity's result on to the billing. It returns false when there is no
     * billing, which leaves the caller to handle the result.
     */
    public static boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
        if (mBilling != null)
            return mBilling.ProcessActivityResult(requestCode, resultCode, data);
        return false;
    }


    private static void SetUpBilling(Activity activity) {
        if (mBilling == null) {
            mBilling = CreateBilling(activity);
            // Debug logging is switched on for every new billing instance.
            mBilling.EnableDebugLogging(true);
        }
    }

    private static GooglePlayBilling CreateBilling(Activity activity) {
        return new GooglePlayBilling(activity, new GooglePlayBillingListener() {

            @Override
            public void onBillingInitSuccess() {

                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnInitCompleteSuccess");
                    message.send();
                }
            }

            @Override
            public void onBillingInitFailed(int code, String error) {

                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnInitFailed");
                    message.put("c", code);
                    message.put("m", error);
                    message.send();
                }
            }

            @Override
            public void onInventoryLoadSuccess(Inventory inventory) {
                // A null inventory sends nothing and leaves the previous arrays in place.
                if (inventory != null) {

                    List<SkuDetails> skuDetailsArray = inventory.getAllSku();
                    ProductDetails = skuDetailsArray.toArray(new SkuDetails[skuDetailsArray.size()]);

                    List<Purchase> purchasesArray = inventory.getAllPurchases();
                    Purchases = purchasesArray.toArray(new Purchase[purchasesArray.size()]);

                    if (ReceiverName != null && !ReceiverName.isEmpty()) {
                        final UnityMessage message = new UnityMessage(ReceiverName, "OnInventoryLoadSuccess");
                        message.send();
                    }
                }
            }

            @Override
            public void onInventoryLoadFailed(int code, String error) {
                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnInventoryLoadFailed");
                    message.put("c", code);
                    message.put("m", error);
                    message.send();
                }
            }

            @Override
            public void onPurchaseSuccess(Purchase purchase) {

                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnPurchaseSuccess");
                    // The purchase's original JSON and signature are passed unchanged as "p" and
                    // "s".
                    message.put("p", purchase.getOriginalJson());
                    message.put("s", purchase.getSignature());
                    message.send();
                }
            }

            @Override
            public void onPurchaseFailed(int code, String error) {
                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnPurchaseFailed");
                    message.put("c", code);
                    message.put("m", error);
                    message.send();
                }
            }

            @Override
            public void onConsumeSuccess(Purchase purchase) {

                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnConsumeSuccess");
                    // Only the event name is sent; the consumed purchase itself is not passed on.
                    message.send();
                }
            }

            @Override
            public void onConsumeFailed(int code, String error) {
                if (ReceiverName != null && !ReceiverName.isEmpty()) {
                    final UnityMessage message = new UnityMessage(ReceiverName, "OnConsumeFailed");
                    message.put("c", code);
                    message.put("m", error);
                    message.send();
                }
            }
        });
    }
}
