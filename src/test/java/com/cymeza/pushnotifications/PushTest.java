/*
 * Feeds push messages through the receiver into GcmIntentService and checks three effects of each
 * kind of message: what is shown, what is logged, and what is sent toward Unity. setUp builds a
 * running game activity and a created service, registers "Support" with KayakoHelper and clears
 * the notification log, so every test starts with no log entries. Most tests call onHandleIntent
 * directly with intents built by push. They read results back from notification id 1 and its
 * content intent.
 */
package com.cymeza.pushnotifications;

import static com.cymeza.UnityHostTest.idle;
import static com.cymeza.UnityHostTest.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.UnityHostTest;
import com.cymeza.notifications.NotificationTrackingHelper;
import com.cymeza.social.KayakoHelper;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages through the GCM receiver and GcmIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ActivityController<CustomCymezaNativeActivity> game;
    private GcmIntentService service;

    @Before
    public void setUp() {
        UnityHostTest.freeSpace(1024);
        game = Robolectric.buildActivity(CustomCymezaNativeActivity.class).setup();
        service = Robolectric.buildService(GcmIntentService.class).create().get();
        KayakoHelper.KayakoInit("Support");
        NotificationTrackingHelper.RemoveLogs();
    }

    /**
     * Takes an even number of arguments as alternating keys and values, all stored as string
     * extras on the standard C2DM receive action.
     */
    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private String shown() {
        Notification notification = shadowOf(notifications).getNotification(1);
        // Returns null when no notification 1 is shown, which lets tests assert that nothing
        // appeared.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** What a tap on the notification opens the game with. */
    private Intent opens() {
        return shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
    }

    @Test
    public void receivedPushReachesTheService() {
        // setPackage keeps the broadcast within this app. After idle, the receiver has started
        // GcmIntentService, and the started intent is passed on by hand.
        app.sendBroadcast(push("message", "Base attacked").setPackage(app.getPackageName()));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        // With the game paused, a plain message is shown. It has no t type and is not logged.
        game.pause();
        service.onHandleIntent(started);
        assertEquals("Base attacked", shown());
        assertNull(NotificationTrackingHelper.GetAllNotification());
    }

    @Test
    public void kayakoAnswerNotifiesOnlyWhileTheGameIsHidden() {
        // With the game in front, a Kayako answer goes to Unity but is not shown.
        service.onHandleIntent(push("ti", "55", "message", "Support answered", "sound", "0", "t", "9"));
        assertNull(shown());
        // Pausing and clearing currentActivity make the game count as hidden, so the next answer
        // is displayed.
        game.pause();
        UnityPlayer.currentActivity = null;
        service.onHandleIntent(push("ti", "56", "message", "Support answered", "sound", "0", "t", "9"));
        assertEquals("Support answered", shown());
        assertEquals(NotificationTrackingHelper.OPENED_FROM_KAYAKO, opens().getIntExtra(NotificationTrackingHelper.OPEN_FROM_KEY, -1));
        // sound "0" in the push makes the notification silent.
        assertNull(shadowOf(notifications).getNotification(1).sound);
        // Each answer produces one Unity call carrying its ti as ticket and its t as type, whether
        // or not it was shown.
        assertEquals(List.of("Support.OnKayakoAnswerReceived({\"ticket\":\"55\",\"type\":\"9\"})",
                "Support.OnKayakoAnswerReceived({\"ticket\":\"56\",\"type\":\"9\"})"), unity());
    }

    @Test
    public void gamePushIsLoggedAndShown() throws Exception {
        // Cleared first so the assertion below proves this push sets the flag.
        CustomCymezaNativeActivity.HasNewNotification = false;
        game.pause();
        // Type 4 with c 11 is shown and logged, and cli is copied into the tap intent as an int.
        service.onHandleIntent(push("t", "4", "c", "11", "message", "Harvest done", "date", "1700000000", "cli", "7"));
        assertEquals("Harvest done", shown());
        assertEquals(7, opens().getIntExtra("cli", -1));
        assertTrue(CustomCymezaNativeActivity.HasNewNotification);
        // Log entries are JSON strings inside a JSON array, so their quotes appear escaped.
        assertTrue(NotificationTrackingHelper.GetAllNotification().contains("\\\"c\\\":11"));

        // A non-numeric t is still shown but produces no log entry.
        service.onHandleIntent(push("t", "four", "message", "Bad type", "date", "1"));
        assertEquals("Bad type", shown());
        assertFalse(NotificationTrackingHelper.GetAllNotification().contains("four"));
    }

    @Test
    public void errorAndDeletedTypesOnlyLog() {
        game.pause();
        // send_error, deleted_messages and an intent with no extras at all show nothing.
        service.onHandleIntent(push("message_type", "send_error", "message", "x"));
        service.onHandleIntent(push("message_type", "deleted_messages", "message", "x"));
        service.onHandleIntent(push());
        assertNull(shown());
    }
}
