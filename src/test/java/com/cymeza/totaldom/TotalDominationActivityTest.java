/*
 * Starts TotalDominationActivity the way the app does, through SplashScreen. It checks the
 * start-up order toward native code, crash restart, storage fallback, restore handling, lifecycle,
 * native alerts, Facebook and Play Games results, purchases, keychain, exit and back, and memory
 * breadcrumbs. Native calls are read from the "geo" log and tracker calls from logs named after
 * each tracker. open is shared with TotalDomHelpersTest. setUp launches with a deep link carrying
 * ADXID camp7 and a message extra, which startsFromSplashScreen then looks for.
 */
package com.cymeza.totaldom;

import static com.cymeza.UnityHostTest.field;
import static com.cymeza.UnityHostTest.idle;
import static com.cymeza.UnityHostTest.logs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cymeza.UnityHostTest;
import com.cymeza.billing.PurchaseHelper;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The Cocos2d-x screen, TotalDominationActivity. */
@RunWith(RobolectricTestRunner.class)
public class TotalDominationActivityTest {
    private ActivityController<TotalDominationActivity> controller;
    private TotalDominationActivity activity;
    private ShadowActivity shadow;

    /** The calls that reached the native library. */
    static List<String> geo() {
        return logs("geo");
    }

    /** Opens the game the way its code does: SplashScreen with the launching intent. */
    static ActivityController<TotalDominationActivity> open(Intent launch) {
        // PurchaseHelper is reset before each new launch so that its state from an earlier game is
        // not carried over.
        PurchaseHelper.Destroy();
        UnityHostTest.freeSpace(1024);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // SplashScreen must finish itself after starting the game.
        assertTrue(splash.isFinishing());
        // The intent SplashScreen started becomes the game's launch intent, so the deep link and
        // extras reach TotalDominationActivity.
        return Robolectric.buildActivity(TotalDominationActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    @Before
    public void setUp() {
        controller = open(new Intent(Intent.ACTION_VIEW, Uri.parse("tdreborn://open?ADXID=camp7")).putExtra("message", "Base attacked"));
        activity = controller.get();
        shadow = shadowOf(activity);
    }

    /** The game's handler exits the process: later tests run without it. */
    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void startsFromSplashScreen() {
        assertTrue(TotalDominationActivity.isRunning());
        List<String> calls = geo();
        // nativeSetAssetManager comes first, and all eight helper setters come before
        // nativePreRegisterComponents.
        assertEquals("nativeSetAssetManager(object)", calls.get(0));
        for (String helper : new String[] {"Activity", "DeviceManager", "Extensions", "TrackingManager", "SupportManager",
                "PlayServicesController", "PushNotifications", "PurchaseHelper"})
            assertTrue(helper, calls.indexOf("nativeSet" + helper + "(object)") < calls.indexOf("nativePreRegisterComponents()"));
        // Entry 9 is the storage path under the external cache dir, and entries 10 to 12 are the
        // registration calls.
        assertTrue(calls.get(9).startsWith("nativeSetExternalStoragePath(" + activity.getExternalCacheDir().getPath()));
        assertEquals(List.of("nativePreRegisterComponents()", "nativeRegisterGoogleAnalytics()", "nativeRegisterAdx()"), calls.subList(10, 13));

        assertTrue(logs("Crittercism").get(0).startsWith("initialize tdreborn-crittercism"));
        assertEquals("install tdreborn-helpshift-key tdreborn.helpshift.com tdreborn_platform", logs("Helpshift").get(0));
        // The ADXID from the deep link becomes a DeepLinkLaunch event.
        assertEquals(List.of("event DeepLinkLaunch data=camp7 currency="), logs("AdX"));
        assertTrue(logs("TotalDominationActivity").contains("onNewIntent FROM PUSH message= Base attacked"));
        // The first significant event stores the app's versioncode, which is 1.
        Appirater.significantEvent();
        assertEquals(1, activity.getSharedPreferences("com.cymeza.tdreborn.appirater", 0).getLong("versioncode", 0));
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionRestartsThroughSplashScreen() {
        memory(512, 2048);
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws, so System.exit inside the handler returns control to the test.
        // checkPermission allows everything else, including restoring the previous manager in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission permission) { }
        });
        try {
            // fail() runs only if the handler returns without exiting. The message "exit 0" shows
            // it exited with status 0.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the handler started SplashScreen with CLEAR_TASK and reported the
        // exception to Crittercism.
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(logs("Crittercism").contains("handled exception java.lang.IllegalStateException: boom"));
    }

    /** A device whose external storage is unmounted. */
    public static class Unmounted extends TotalDominationActivity {
        @Override public File getExternalCacheDir() { return null; }
    }

    @Test
    public void startsWithoutExternalStorage() {
        ShadowLog.clear();
        Unmounted unmounted = Robolectric.buildActivity(Unmounted.class).setup().get();
        // With no external cache dir, the path passed is exactly the internal cache dir's path.
        assertTrue(geo().contains("nativeSetExternalStoragePath(" + unmounted.getCacheDir().getPath() + ")"));
    }

    @Test
    public void restoreRestartsThroughSplashScreen() {
        // A non-null saved state makes the activity start SplashScreen and finish instead of
        // running the game.
        TotalDominationActivity restored = Robolectric.buildActivity(TotalDominationActivity.class).create(new Bundle()).get();
        assertEquals(SplashScreen.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restored.isFinishing());
    }

    @Test
    public void lifecycleReleasesAndRestoresNativeManagers() throws Exception {
        DeviceManager device = field(activity, "mDeviceManager");
        // Application state goes Active, then Inactive on pause, then Background on stop.
        // show_notification_tag is false while resumed and true once paused.
        assertEquals("Active", device.getApplicationState());
        assertFalse(activity.getSharedPreferences("TotalDominationActivity", 0).getBoolean("show_notification_tag", true));
        controller.pause();
        assertEquals("Inactive", device.getApplicationState());
        assertTrue(activity.getSharedPreferences("TotalDominationActivity", 0).getBoolean("show_notification_tag", false));

        // Clearing the log before stop and before restart isolates each step's native calls.
        ShadowLog.clear();
        controller.stop();
        assertEquals("Background", device.getApplicationState());
        // Stop passes null to eight native setters.
        assertEquals(8, geo().stream().filter(call -> call.endsWith("(null)")).count());
        ShadowLog.clear();
        controller.restart();
        // Restart sets the same eight back as objects.
        assertEquals(8, geo().stream().filter(call -> call.startsWith("nativeSet") && call.endsWith("(object)")).count());

        assertTrue(PurchaseHelper.CanMakePurchases());
        // A full teardown ends purchases and marks the game as not running.
        controller.start().resume().pause().stop().destroy();
        assertFalse(PurchaseHelper.CanMakePurchases());
        assertFalse(TotalDominationActivity.isRunning());
    }

    @Test
    public void nativeAlertReportsThePressedButton() {
        // The last two arguments are the negative and positive button texts. Pressing the positive
        // one reports id 77 with true.
        activity.createNativeAlert(77L, "Retreat?", "Your army will leave.", "No", "Yes");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retreat?", shadowOf(alert).getTitle().toString());
        assertEquals("Your army will leave.", shadowOf(alert).getMessage().toString());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(geo().contains("nativeAlertButtonPressed(77, true)"));

        // hidePendingAlert dismisses the alert that is still open.
        activity.createNativeAlert(78L, "Quit?", "", "No", "Yes");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        activity.hidePendingAlert();
        assertFalse(second.isShowing());
    }

    @Test
    public void facebookLoginSendsTheUserToNativeCode() throws Exception {
        // The login screen is expected with request code 64206.
        activity.facebookLogin();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(64206, login.requestCode);
        shadow.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("id", "42").putExtra("name", "Ann")
                .putExtra("picture", "https://pics.example/42.png").putExtra("friends", new String[] {"7", "8"}));
        idle();
        assertTrue(activity.isValidSession());
        assertTrue(geo().contains("updateFacebookUserData(object)"));
        // The id is stored with an fb prefix, and the friend array becomes a list.
        SocialUser user = field(field(activity, "mFacebookController"), "socialUser");
        assertEquals("fb42", field(user, "mUid"));
        assertEquals("Ann", field(user, "mName"));
        assertEquals("https://pics.example/42.png", field(user, "mPic"));
        assertEquals(List.of("7", "8"), field(user, "mFriendIds"));

        // After logout the session is invalid. A cancelled login then reaches native code as
        // facebookLoginCanceled.
        activity.facebookLogout(true);
        assertFalse(activity.isValidSession());
        activity.facebookLogin();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(geo().contains("facebookLoginCanceled()"));
        assertFalse(activity.isValidSession());

        // A later login replaces the friend list, so only 3001 remains.
        activity.facebookLogin();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "5550001").putExtra("friends", new String[] {"3001"}));
        idle();
        assertEquals(List.of("3001"), field(field(field(activity, "mFacebookController"), "socialUser"), "mFriendIds"));
    }

    @Test
    public void signInAndPurchaseResultsAreRouted() {
        // The Play Games sign-in started at launch waits with request code 9001, and cancelling it
        // reports a disconnect.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(geo().contains("nativePlayServicesDisconnected()"));
        // With an account added, an OK result reports connected.
        AccountManager.get(activity).addAccountExplicitly(new Account("ann@example.com", "com.google"), null, null);
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(geo().contains("nativePlayServicesConnected()"));

        // An OK purchase result with no data reaches Unity as failure code 1.
        PurchaseHelper.Init("Store");
        PurchaseHelper.PurchaseItem("gold", "");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(UnityHostTest.unity().contains("Store.OnPurchaseFailed({\"c\":1,\"m\":\"Purchase not paid\"})"));
    }

    @Test
    public void keychainExitAndBack() {
        // An unknown key reads as an empty string.
        assertEquals("", activity.getValueFromKeychain("token"));
        activity.setValueForKey("token", "abc");
        assertEquals("abc", activity.getValueFromKeychain("token"));

        // exitApp starts the home screen instead of finishing the activity.
        activity.exitApp();
        assertTrue(shadow.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Back is passed to native code and does not finish the activity.
        activity.onBackPressed();
        assertTrue(geo().contains("nativeOnBackButtonPressed()"));
        assertFalse(activity.isFinishing());
    }

    private void memory(long availableMb, long totalMb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns megabytes into bytes, for example 512 becomes 536,870,912. The
        // threshold is fixed at 128 MB.
        memory.availMem = availableMb << 20;
        memory.totalMem = totalMb << 20;
        memory.threshold = 128L << 20;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    @Test
    public void memoryWarningsLeaveBreadcrumbs() {
        memory(512, 2048);
        // 25 is 512 of 2048 as a percentage.
        String report = "memoryInfo: [availableMemory, MB: 512, totalMemory, MB: 2048, threshold, MB:128, percentAvailable, MB: 25]";

        // Crittercism gets the plain report, and Helpshift gets the report followed by the trim
        // level's name.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(logs("Crittercism").contains("breadcrumb " + report));
        assertTrue(logs("Helpshift").contains("breadcrumb " + report + " | level: TRIM_MEMORY_RUNNING_LOW"));
    }
}
