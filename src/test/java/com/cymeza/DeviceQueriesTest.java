/*
 * Robolectric tests for DeviceInfo's queries, the guest id built from the Wi-Fi MAC, notification
 * status, advertising info and install-referrer messages to Unity, and Utils.InitiateCrash. Each
 * test first registers 1024 MB free and sets up the host activity. Unity messages are read through
 * UnityHostTest.unity() after idle() drains the main looper.
 */
package com.cymeza;

import static com.cymeza.UnityHostTest.idle;
import static com.cymeza.UnityHostTest.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;


import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device queries, advertising info, install referrer and the deliberate crash. */
@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UnityHostTest.freeSpace(1024);
        Robolectric.setupActivity(CustomCymezaNativeActivity.class);
    }

    /** The device's Wi-Fi MAC address, null for none. */
    public static void mac(String address) {
        // WifiInfo has no usable constructor here, so Robolectric builds one. Its shadow takes the
        // address, and the WifiManager shadow returns it as the current connection, which is where
        // DeviceInfo reads the MAC.
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(info)).setMacAddress(address);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void deviceQueriesAnswerTheDevice() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        mac("00:11:22:33:44:55");
        assertEquals("35", DeviceInfo.GetApiLevel());
        assertEquals("a1b2c3", DeviceInfo.GetAndroidId());
        assertEquals("00:11:22:33:44:55", DeviceInfo.GetMacAddress());
        assertEquals("com.cymeza.tdreborn", DeviceInfo.GetBundleName());
        assertEquals("1", DeviceInfo.GetVersionCode());
        assertTrue(DeviceInfo.GetScreenWidth() > 0 && DeviceInfo.GetScreenHeight() > 0 && DeviceInfo.GetXDPI() > 0);
        // freeSpace(1024) registered 1024 * 256 blocks, which come back as 1024 MB.
        assertEquals(1024, DeviceInfo.getFreeSpaceMB(app.getExternalCacheDir().getPath()));
        assertTrue(DeviceInfo.GetNotificationStatus());

        // A model that already carries the manufacturer comes back unchanged. A bare model such as
        // "X1" gets the manufacturer and a space put in front.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme X1");
        assertEquals("acme X1", DeviceInfo.GetModelFullName());
        ShadowBuild.setModel("X1");
        assertEquals("acme X1", DeviceInfo.GetModelFullName());
    }

    @Test
    public void guestIdIsTheMacsSha1() {
        mac("00:11:22:33:44:55");
        // SHA-1 dc65c133...4756 read as a signed number
        assertEquals("-239a3ecc779a14e227ae268d6a2d6216f302b8aa", DeviceInfo.getGuestId());
        // No address, or the fixed 02:00:00:00:00:00 value, yields an empty string rather than a
        // hash.
        mac(null);
        assertEquals("", DeviceInfo.getGuestId());
        mac("02:00:00:00:00:00");
        assertEquals("", DeviceInfo.getGuestId());
    }

    @Test
    public void blockedNotificationsAreReported() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Setting the notification app-op to ignored for this app's uid and package is enough to
        // make GetNotificationStatus report false.
        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(DeviceInfo.GetNotificationStatus());
    }

    @Test
    public void advertisingInfoIsSentToUnity() {
        // Running AsyncTask work inline keeps the advertising lookup on this thread, so after
        // idle() its result has already been sent.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DeviceInfo.GetAdvertisingInfoAsync("Ads");
        idle();
        List<String> sent = unity();
        assertEquals(1, sent.size());
        // Id must be a 36-character string of hex digits and dashes, and isLAT the string "0".
        assertTrue(sent.get(0), sent.get(0).matches("Ads\\.OnAdvertisingInfoReceived\\(\\{\"Id\":\"[-0-9a-f]{36}\",\"isLAT\":\"0\"\\}\\)"));
    }

    @Test
    public void installReferrerIsSentToUnity() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=ads");
        app.sendBroadcast(referrer);
        idle();
        // Before any receiver is named, a referrer broadcast is held and nothing is sent.
        assertTrue(unity().isEmpty());

        DeviceInfo.RequestInstallInfo("Install");
        app.sendBroadcast(referrer.putExtra("referrer", "utm_source=mail"));
        idle();
        app.sendBroadcast(new Intent(referrer.getAction()).setPackage(app.getPackageName()));
        idle();
        // After RequestInstallInfo, the held ads referrer comes out first, then the mail one. A
        // broadcast with no referrer extra sends an empty object.
        assertEquals(List.of("Install.OnInstallInfoReceived({\"referrer\":\"utm_source=ads\"})",
                "Install.OnInstallInfoReceived({\"referrer\":\"utm_source=mail\"})", "Install.OnInstallInfoReceived({})"), unity());
    }

    @Test
    public void initiateCrashOverflowsTheStack() throws InterruptedException {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The crash runs on its own thread with a 256 KB requested stack so the overflow comes
        // quickly. The throwable is caught there and passed back through the AtomicReference,
        // because an error on another thread would not fail this test.
        Thread thread = new Thread(null, () -> {
            try {
                Utils.InitiateCrash();
            } catch (Throwable t) {
                thrown.set(t);
            }
        }, "crash", 256 * 1024);
        thread.start();
        // The 60-second limit keeps a crash that never ends from hanging the test run.
        thread.join(60000);
        assertTrue(thrown.get() instanceof StackOverflowError);
    }
}
