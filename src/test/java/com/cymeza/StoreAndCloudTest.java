/*
 * Robolectric tests for PurchaseHelper's store flow, and for CloudHelper's settings with the
 * backup agent that covers them. PurchaseHelper is driven through static calls, so setUp destroys
 * it before each test. Store results reach Unity only after idle() runs the main looper's posted
 * work.
 */
package com.cymeza;

import static com.cymeza.UnityHostTest.field;
import static com.cymeza.UnityHostTest.idle;
import static com.cymeza.UnityHostTest.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.cymeza.billing.PurchaseHelper;
import com.cymeza.cloud.CloudHelper;
import com.cymeza.cloud.UnityBackupAgent;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-app purchases, and cloud settings with their backup. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndCloudTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Destroy puts the static store back to its uninitialised state, so CanMakePurchases
        // starts false.
        PurchaseHelper.Destroy();
        UnityHostTest.freeSpace(1024);
        Robolectric.setupActivity(CustomCymezaNativeActivity.class);
    }

    @Test
    public void storeLoadsAndRefusesUnownedItems() {
        PurchaseHelper.Init("Store");
        idle();
        assertTrue(PurchaseHelper.CanMakePurchases());
        PurchaseHelper.LoadStore("gold;gems");
        PurchaseHelper.ConsumeItem("gold");
        idle();
        // Loading the two ids "gold;gems" gives two product details and no purchases. Consuming
        // the unbought gold fails with code 8 and the id in the message.
        assertEquals(2, PurchaseHelper.ProductDetails.length);
        assertEquals(0, PurchaseHelper.Purchases.length);
        assertEquals(List.of("Store.OnInitCompleteSuccess({})", "Store.OnInventoryLoadSuccess({})",
                "Store.OnConsumeFailed({\"c\":8,\"m\":\"Item not owned: gold\"})"), unity());

        PurchaseHelper.Destroy();
        assertFalse(PurchaseHelper.CanMakePurchases());
    }

    @Test
    public void storeCallsBeforeInitOnlyLog() {
        // With no Init, load, purchase and consume only log: nothing reaches Unity and the store
        // stays unusable.
        PurchaseHelper.LoadStore("gold");
        PurchaseHelper.PurchaseItem("gold", "");
        PurchaseHelper.ConsumeItem("gold");
        idle();
        assertFalse(PurchaseHelper.CanMakePurchases());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void cloudSettingsAreSavedAndBackedUp() throws Exception {
        CloudHelper.Initialization(app);
        CloudHelper.SetString("name", "Ann");
        CloudHelper.SetInt("level", 3);
        CloudHelper.SetFloat("volume", 0.5f);
        // Set calls are staged. Nothing shows through IsExist or in the shared preferences file
        // until Save().
        assertFalse(CloudHelper.IsExist("name"));
        assertFalse(app.getSharedPreferences(CloudHelper.CLOUD_PREF_KEY, 0).contains("level"));

        CloudHelper.Save();
        // Save writes the staged values and also marks backup data as changed, which the
        // BackupManager shadow reports.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        assertEquals("Ann", CloudHelper.GetString("name"));
        assertEquals(3, CloudHelper.GetInt("level"));
        assertEquals(0.5f, CloudHelper.GetFloat("volume"), 0f);

        CloudHelper.DeleteKey("name");
        CloudHelper.Save();
        assertFalse(CloudHelper.IsExist("name"));
        assertEquals("", CloudHelper.GetString("name"));
        CloudHelper.SetInt("stash", 9);
        // After DeleteAll, the saved key level is gone, and stash, which was staged but never
        // saved, is absent as well.
        CloudHelper.DeleteAll();
        assertFalse(CloudHelper.IsExist("level"));
        assertFalse(CloudHelper.IsExist("stash"));

        UnityBackupAgent agent = Robolectric.buildBackupAgent(UnityBackupAgent.class).create().get();
        // The agent's dispatcher keeps its helpers in a private map. The helper under
        // "unity_cloud_prefs" is a SharedPreferencesBackupHelper whose only group is CloudHelper's
        // preference file.
        BackupHelper helper = UnityHostTest.<Map<String, BackupHelper>>field(agent.getDispatcher(), "mHelpers").get("unity_cloud_prefs");
        assertArrayEquals(new String[] {CloudHelper.CLOUD_PREF_KEY}, field(helper, "mPrefGroups"));
        assertTrue(helper instanceof SharedPreferencesBackupHelper);
    }
}
