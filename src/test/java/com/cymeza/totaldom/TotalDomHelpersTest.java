/*
 * Tests the helper objects that TotalDominationActivity hands to native code: TrackingManager, the
 * rate prompt driven by appiraterSignificantEvent, Extensions and DeviceManager, plus the
 * TotalDominationLib entry points. setUp makes AsyncTasks run inline and opens the game through
 * SplashScreen with TotalDominationActivityTest.open. The tests then take the helpers from the
 * activity's private fields with field(). They check what reached each tracker or native code
 * through logs(...) and geo(). The rate dialog runs on a thread of its own, so those tests poll
 * for it and join that thread.
 */
package com.cymeza.totaldom;

import static com.cymeza.DeviceQueriesTest.mac;
import static com.cymeza.UnityHostTest.field;
import static com.cymeza.UnityHostTest.logs;
import static com.cymeza.totaldom.TotalDominationActivityTest.geo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.cymeza.tdreborn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The helpers that TotalDominationActivity hands to native code. */
@RunWith(RobolectricTestRunner.class)
public class TotalDomHelpersTest {
    private TotalDominationActivity activity;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so its effects are visible as soon as the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TotalDominationActivityTest.open(new Intent()).get();
    }

    @After
    public void tearDown() {
        // Drops any default uncaught exception handler left set by the activity, so it cannot
        // affect later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Copies the immutable one-entry Map.of result into the HashMap that the tracking calls here
     * take.
     */
    private static HashMap<String, String> map(String key, String value) {
        return new HashMap<>(Map.of(key, value));
    }

    @Test
    public void trackingManagerForwardsToTheTrackers() throws Exception {
        TrackingManager tracking = field(activity, "mTrackingManager");
        // The advertising id is 36 lowercase hex digits and dashes, and the same id is passed to
        // native code.
        String id = tracking.getAdvertisingId();
        assertTrue(id.matches("[-0-9a-f]{36}"));
        assertTrue(geo().contains("nativeAdvertisingIdReceived(" + id + ")"));

        tracking.pushAssertLog("battle lost");
        tracking.setUserId("u1");
        tracking.setUserName("Ann");
        tracking.setUserLevel(12);
        // Both lists start at index 1, because entry 0 of each log is the tracker's start-up
        // entry. User name and level become separate Crittercism metadata entries. Helpshift
        // receives the id, then the name with an empty email.
        assertEquals(List.of("breadcrumb battle lost", "username u1", "metadata {\"user_name\":\"Ann\"}", "metadata {\"user_level\":12}"),
                logs("Crittercism").subList(1, 5));
        assertEquals(List.of("breadcrumb battle lost", "user u1", "name Ann email "), logs("Helpshift").subList(1, 4));

        // This event comes before registerGoogleAnalytics, so the first hit is the won event. Its
        // category comes from the map key and its action from the value.
        tracking.googleLog(map("battle", "lost"));
        tracking.registerGoogleAnalytics();
        tracking.googleLog(map("battle", "won"));
        String hit = logs("Analytics").get(0);
        assertTrue(hit, hit.contains("tid=UA-00000000-1") && hit.contains("ec=battle") && hit.contains("ea=won") && hit.contains("av=1.0"));

        // The second registerAdx connects with update=true.
        tracking.registerAdx();
        tracking.registerAdx();
        // An event map's value becomes custom, and a purchase map's key and value become data and
        // currency.
        tracking.adxTrackEvent(map("level", "5"));
        tracking.adxTrackPurchase(map("USD", "4.99"));
        // Neither deep link adds an AdX event: one has no ADXID and the other an empty one.
        tracking.trackDeepLink(Uri.parse("tdreborn://open"));
        tracking.trackDeepLink(Uri.parse("tdreborn://open?ADXID="));
        assertEquals(List.of("connect update=false blocked=0", "connect update=true blocked=0", "event level data= currency= custom=5",
                "event Sale data=USD currency=4.99"), logs("AdX"));
        assertEquals("", tracking.getReferral());
    }

    /**
     * Reflection failures are turned into AssertionError so callers need not declare them. Each
     * loop pass counts one significant event.
     */
    private void events(int count) {
        TrackingManager tracking;
        try {
            tracking = field(activity, "mTrackingManager");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < count; i++)
            tracking.appiraterSignificantEvent();
    }

    /** The dialog is built on a thread of its own: waits until its window is up. */
    private Dialog rateDialog() throws InterruptedException {
        Dialog dialog = null;
        // Polls every 50 ms for up to 200 tries, about 10 s, until the latest dialog's decor view
        // has a handler. It may still return null, or a dialog without a handler, if time runs
        // out.
        for (int i = 0; i < 200 && (dialog == null || dialog.getWindow().getDecorView().getHandler() == null); i++) {
            Thread.sleep(50);
            dialog = ShadowDialog.getLatestDialog();
        }
        // Reset so a later getLatestDialog returns null unless a new dialog has appeared.
        ShadowDialog.reset();
        return dialog;
    }

    /** Presses a button on the dialog's thread; the dismissed dialog ends that thread. */
    private void press(Dialog dialog, int button) throws InterruptedException {
        View view = dialog.findViewById(button);
        // The decor view's handler looper identifies the thread the dialog runs on.
        Thread thread = dialog.getWindow().getDecorView().getHandler().getLooper().getThread();
        // The click is posted to the dialog's thread rather than made from the test thread. The
        // join then waits up to 5 s for that thread to end.
        view.post(view::performClick);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void rateDialogFollowsTheEventsAndTheAnswers() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("com.cymeza.tdreborn.appirater", 0);
        // Five events show nothing, and the sixth brings up the dialog.
        events(5);
        assertNull(ShadowDialog.getLatestDialog());
        events(1);
        Dialog dialog = rateDialog();
        assertEquals("Rate TD Reborn", ((android.widget.TextView) dialog.findViewById(R.id.appirate_title)).getText().toString());
        // Rate-later stores the press time. One more event soon after shows nothing, checked after
        // a 200 ms pause because a dialog would appear on another thread.
        press(dialog, R.id.appirate_rateLater);
        assertTrue(System.currentTimeMillis() - prefs.getLong("date_reminder_pressed", 0) < 60000);
        events(1);
        Thread.sleep(200);
        assertNull(ShadowDialog.getLatestDialog());

        // Moves the reminder time back four days (345,600,000 ms), so the next event prompts
        // again.
        prefs.edit().putLong("date_reminder_pressed", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        events(1);
        while (shadowOf(activity).getNextStartedActivity() != null) { } // the Play Games sign-in
        shadowOf(activity.getApplication()).checkActivities(true); // no store app
        dialog = rateDialog();
        // With activity checks on and nothing resolving the store intent, pressing rate still
        // closes the dialog, but rateclicked stays 0.
        press(dialog, R.id.appirate_rate);
        assertFalse(dialog.isShowing());
        assertEquals(0, prefs.getLong("rateclicked", 0));
        // With checks off, rate starts the market URI, and further events no longer prompt.
        shadowOf(activity.getApplication()).checkActivities(false);
        events(1);
        press(rateDialog(), R.id.appirate_rate);
        assertEquals("market://details?id=com.cymeza.tdreborn", shadowOf(activity).getNextStartedActivity().getDataString());
        events(1);
        Thread.sleep(200);
        assertNull(ShadowDialog.getLatestDialog());

        // With event_count preset to 4, a single event shows the dialog, and cancel stops further
        // prompts.
        prefs.edit().clear().putLong("versioncode", 1).putLong("event_count", 4).commit();
        events(1);
        press(rateDialog(), R.id.appirate_cancel);
        events(1);
        Thread.sleep(200);
        assertNull(ShadowDialog.getLatestDialog());

        // A stored versioncode of 99 makes the next event reset event_count to 0 instead of
        // prompting.
        prefs.edit().clear().putLong("versioncode", 99).putLong("event_count", 20).commit();
        events(1);
        assertEquals(0, prefs.getLong("event_count", -1));
    }

    @Test
    public void extensionsOpenPagesAndReadSettings() throws Exception {
        // The first started activity is drained so later reads see only what Extensions starts.
        Extensions extensions = field(activity, "mExtensions");
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction()); // Play Games sign-in
        // An empty URL starts nothing.
        extensions.openURLInBrowser("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        extensions.openURLInBrowser("https://forum.example/td");
        assertEquals("https://forum.example/td", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checks off, the market URI is started.
        extensions.showAppStorePage("");
        assertEquals("market://details?id=com.cymeza.tdreborn", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checks on and only the web store URL resolvable, the web URL is started instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cymeza.tdreborn"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        extensions.showAppStorePage("");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Copied text becomes the clipboard's primary clip.
        extensions.copyToClipboard("invite-42");
        assertEquals("invite-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("1.0", extensions.getGameVersion());
        assertEquals("com.cymeza.tdreborn", extensions.getClientId());
        assertEquals(0, extensions.getDefaultAuthServer());
        assertEquals(0, extensions.getDefaultContentServer());
        assertEquals(1, extensions.getAppTargetId());
        assertEquals("tdreborn", extensions.getAdxUrlScheme());
    }

    @Test
    public void deviceManagerDescribesTheDevice() throws Exception {
        DeviceManager device = field(activity, "mDeviceManager");
        // mac from DeviceQueriesTest sets the reported address. A null address or
        // 02:00:00:00:00:00 yields an empty device id.
        mac(null);
        assertEquals("", device.getDeviceId());
        mac("02:00:00:00:00:00");
        assertEquals("", device.getDeviceId());
        mac("00:11:22:33:44:55");
        assertEquals("-239a3ecc779a14e227ae268d6a2d6216f302b8aa", device.getDeviceId());

        // Fixes the three inputs of getUUID so its result is predictable.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimSerialNumber("8991101200003204510");
        // UUID(hash of the Android id, hash of the device id << 32 | hash of the SIM serial)
        assertEquals("ffffffff-a865-e830-9ae7-f9747a7b3a18", device.getUUID());
        assertEquals("en", device.getLanguage());
        assertEquals("Active", device.getApplicationState());
    }

    @Test
    public void libraryReachesNativeCode() {
        // Each call is checked as the last two entries that reached native code.
        TotalDominationLib.init(800, 600);
        TotalDominationLib.step();
        assertEquals(List.of("init(800, 600)", "step()"), geo().subList(geo().size() - 2, geo().size()));
    }
}
