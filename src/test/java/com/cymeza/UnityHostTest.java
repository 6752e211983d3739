/*
 * Robolectric tests for CustomCymezaNativeActivity as the Unity host, plus static helpers the
 * other test classes share. freeSpace sets SD-card space, logs and unity read back logged lines,
 * field reads private fields, and idle drains the main looper. Tests drive the lifecycle through
 * Robolectric controllers and check what reached the Unity log, system-service shadows and started
 * intents. PurchaseHelper state is static, so setUp destroys it before each test. start()
 * registers 1024 MB first, so the host skips its low-disk alert.
 */
package com.cymeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.cymeza.billing.PurchaseHelper;
import com.cymeza.social.KayakoHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The host activity and what the Unity scripts call on it. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The device's free space on its SD card, in MB. */
    public static void freeSpace(int mb) {
        // The StatFs shadow takes block counts, and 256 blocks per MB makes each block 4 KB. For
        // example, freeSpace(199) registers 50944 blocks, which the host reads back as 199 MB.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), mb * 256, mb * 256, mb * 256);
    }

    /** The lines logged under a tag: "Unity" for what the plug-in sent, "geo" for native calls, a stand-in's name. */
    public static List<String> logs(String tag) {
        // Only each item's message is kept, so tests compare plain strings in the order they were
        // logged.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    /** What the plug-in sent to Unity, as Object.Method(payload). */
    public static List<String> unity() {
        return logs("Unity");
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses. The
        // cast to T is unchecked, so a wrong type fails where the caller uses the value.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, so messages, dialog clicks and window changes
        // the code posted take effect before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // The store outlives a single test, so it is torn down before each one.
        PurchaseHelper.Destroy();
    }

    private CustomCymezaNativeActivity start() {
        freeSpace(1024);
        return Robolectric.setupActivity(CustomCymezaNativeActivity.class);
    }

    @Test
    public void hostActivityStarts() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification is posted before start, so the zero count afterwards shows the host
        // clears existing notifications.
        notifications.notify(1, new Notification());
        CustomCymezaNativeActivity activity = start();

        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking checks only the three immersive bits, so other UI flags may be set as well.
        assertEquals(immersive, flags & immersive);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(CustomApplication.isActivityVisible());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("start tdreborn-appsee-key"), logs("Appsee"));
        // getBoolean would return the default true if the key were missing, so false shows start
        // wrote it.
        assertFalse(activity.getSharedPreferences("CustomCymezaNativeActivity", 0).getBoolean(CustomCymezaNativeActivity.SHOW_NOTIFICATION_KEY, true));

        // A second instance is paused, and the static visibility flag falls to false.
        Robolectric.buildActivity(CustomCymezaNativeActivity.class).setup().pause();
        assertFalse(CustomApplication.isActivityVisible());
    }

    @Test
    public void lowDiskSpaceAlertGoesHome() {
        // At 199 MB the host shows an alert that names the amount and cannot be cancelled.
        freeSpace(199);
        CustomCymezaNativeActivity activity = Robolectric.setupActivity(CustomCymezaNativeActivity.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Available disk space: 199MB"));
        assertFalse(shadowOf(alert).isCancelable());

        // Its positive button leads, after the looper runs, to a home-category intent and a
        // finishing activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkGoesToUrlReceiverOnResume() {
        // The receiver is static, so one left by an earlier test is cleared first.
        CustomCymezaNativeActivity.setUrlReceiver(null, null);
        freeSpace(1024);
        ActivityController<CustomCymezaNativeActivity> controller = Robolectric.buildActivity(
                CustomCymezaNativeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tdreborn://first"))).setup();
        // With no receiver, the first link is held and nothing is sent.
        assertTrue(unity().isEmpty());

        CustomCymezaNativeActivity.setUrlReceiver("Game", "OnUrl");
        // Once a receiver exists, a resume sends the held link. newIntent then replaces it, and
        // the following resume sends the second link.
        controller.pause().resume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tdreborn://second"))).pause().resume();
        assertEquals(List.of("Game.OnUrl(tdreborn://first)", "Game.OnUrl(tdreborn://second)"), unity());
    }

    @Test
    public void activityResultsGoToBillingThenKayako() {
        CustomCymezaNativeActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        PurchaseHelper.Init("Store");
        KayakoHelper.KayakoInit("Support");
        idle();

        PurchaseHelper.PurchaseItem("gold", "payload");
        // The purchase's started activity is answered with RESULT_OK but an empty intent, which
        // the store reports as failure code 1, "Purchase not paid".
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Uri picked = Uri.parse("content://gallery/images/7");
        // The cursor returns the same path for any column and row, so the picked content URI
        // resolves to /sdcard/DCIM/7.jpg.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "/sdcard/DCIM/7.jpg"; }
            @Override public void close() { }
        });
        KayakoHelper.AttachImage();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // AttachImage asks for a result from the external images collection. That result goes to
        // the Support receiver, not the store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(List.of("Store.OnInitCompleteSuccess({})", "Store.OnPurchaseFailed({\"c\":1,\"m\":\"Purchase not paid\"})",
                "Support.AttachImage(/sdcard/DCIM/7.jpg)"), unity());
    }

    @Test
    public void permissionResultsReachTheirCallback() {
        CustomCymezaNativeActivity activity = start();
        List<String> calls = new ArrayList<>();
        // Only the first callback registered for 4242 ever runs, and it runs on both 4242 results,
        // so it stays registered. 4243 has no callback.
        CustomCymezaNativeActivity.addPermissionRequestCallback(4242, (permissions, results) ->
                calls.add("first " + CustomCymezaNativeActivity.GrantedAll(results)));
        CustomCymezaNativeActivity.addPermissionRequestCallback(4242, (permissions, results) -> calls.add("second"));

        activity.onRequestPermissionsResult(4242, new String[] {"a", "b"}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(4243, new String[] {"a"}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(4242, new String[0], new int[0]);
        // GrantedAll is false with one denial among the results and true for an empty results
        // array.
        assertEquals(List.of("first false", "first true"), calls);
    }

    @Test
    public void referralLinkSmsMailAndTime() {
        CustomCymezaNativeActivity activity = start();
        // The link goes to the clipboard as its first item, and the second argument becomes the
        // toast text.
        activity.CopyReferalLink("https://example.org/r/42", "Link copied");
        idle();
        assertEquals("https://example.org/r/42", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        activity.OpenSMSClient("Join me");
        // The SMS client is opened with ACTION_SENDTO on "sms:", with the text in the sms_body
        // extra.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
        activity.OpenMailClient("Q&A night", "Join: https://tdreborn.example/join?clan=8812&src=mail #front");
        Uri mail = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("mailto", mail.getScheme());
        // The mailto URI's scheme-specific part is parsed again as a URI so its query decodes. The
        // &, ?, # and spaces in subject and body come back unchanged, so the activity encodes
        // them.
        Uri fields = Uri.parse(mail.getEncodedSchemeSpecificPart());
        assertEquals("Q&A night", fields.getQueryParameter("subject"));
        assertEquals("Join: https://tdreborn.example/join?clan=8812&src=mail #front", fields.getQueryParameter("body"));

        ShadowSystemClock.advanceBy(Duration.ofDays(400));
        // The returned time is the clock cut to whole seconds: for example, 1234567 ms gives
        // 1234000.
        assertEquals(ShadowSystem.currentTimeMillis() / 1000 * 1000, activity.GetCurrentTimeAtMillis());
    }

    @Test
    public void softKeyboardWindow() {
        CustomCymezaNativeActivity activity = start();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(activity.getSystemService(WindowManager.class));
        SoftKeyboardHelper keyboard = activity.GetKeyboardHelper();
        keyboard.SetReceiver("Chat");
        keyboard.SetButtonParams(1, "Send", "OnSend");
        keyboard.SetButtonParams(2, null, "OnCancel");
        keyboard.SetCloseKeyboardCallback("OnClose");
        keyboard.SetScreenClickCallback("OnScreen");
        keyboard.SetMaxLength(5);
        keyboard.SetMaxLines(2);

        int activityWindows = windows.getViews().size();
        // The second Open comes while a window is open and is dropped, so only one window is
        // added.
        keyboard.Open("hi", 1 | 2 | 4, 2);
        keyboard.Open("dropped", 1, 1);
        idle();
        assertEquals(activityWindows + 1, windows.getViews().size());
        ViewGroup window = (ViewGroup) windows.getViews().get(activityWindows);
        // The window holds the field and two buttons. Button 2 was given a null label, so it shows
        // "Button".
        assertEquals(3, window.getChildCount());
        EditText input = (EditText) window.getChildAt(0);
        // With 2 as the last argument the field is multi-line text. With 4 below it is numeric.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, input.getInputType());
        assertEquals("Button", ((Button) window.getChildAt(2)).getText().toString());
        input.setText("a\nb\nc\nd");
        // With at most 5 characters and 2 lines, "a\nb\nc\nd" is kept as "a\nb c".
        assertEquals("a\nb c", input.getText().toString());
        ((Button) window.getChildAt(1)).performClick();
        // Pressing Send posts OnSend with the field's text and removes the window.
        idle();
        assertEquals(activityWindows, windows.getViews().size());

        keyboard.Open("", 1, 4);
        idle();
        ViewGroup second = (ViewGroup) windows.getViews().get(activityWindows);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) second.getChildAt(0)).getInputType());
        // A press at x 1, y 5000 sends OnScreen. The window it hit is closed without OnClose,
        // since the next Open takes effect.
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 5000, 0));
        idle();
        keyboard.Open("x", 0, 1);
        idle();
        ((ViewGroup) windows.getViews().get(activityWindows)).getChildAt(0).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        keyboard.Open("y", 0, 1);
        idle();
        // Pausing the activity closes the open window too, sending OnClose(y), and leaves no extra
        // window.
        activity.onPause();
        idle();
        assertEquals(activityWindows, windows.getViews().size());
        assertEquals(List.of("Chat.OnSend(a\nb c)", "Chat.OnScreen()", "Chat.OnClose(x)", "Chat.OnClose(y)"), unity());
    }

    @Test
    public void softKeyboardSizeComesFromTheOpenWindowsButton() {
        // Inline AsyncTask work lets the size measurement finish within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SoftKeyboardHelper keyboard = start().GetKeyboardHelper();
        keyboard.SetReceiver("Chat");
        keyboard.SetButtonParams(1, "Send", "OnSend");
        keyboard.SetOnSizeChangeCallback("OnSize");
        keyboard.Open("a\nb\nc", 1, 2);
        idle();
        keyboard.Close();
        idle();
        keyboard.Open("", 0, 1);
        idle();
        // Only the first Open, with flags 1 and a Send button set, produces a message: one OnSize
        // carrying a positive number.
        assertEquals(1, unity().size());
        assertTrue(unity().get(0), unity().get(0).matches("Chat\\.OnSize\\([1-9][0-9]*\\)"));
    }
}
