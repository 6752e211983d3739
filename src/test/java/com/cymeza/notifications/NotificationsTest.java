/*
 * Exercises local notifications from scheduling through display, plus the notification log and the
 * open reason that NotificationTrackingHelper keeps, all under Robolectric. setUp builds the game
 * activity and leaves it paused, so the game counts as hidden unless a test resumes it. It then
 * initializes NotificationsHelper with the application context. The fire helper runs the whole
 * path: schedule, take the pending alarm from the shadow alarm manager, send it, let queued work
 * run, and read back notification id 1. That id is the one slot every shown message is read from
 * here.
 */
package com.cymeza.notifications;

import static com.cymeza.UnityHostTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.UnityHostTest;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, and the notification log with the open reason. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * These three are shared by setUp, fire and the tests. The shadow alarm manager lets a test
     * inspect and trigger alarms without waiting for real time to pass.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ActivityController<CustomCymezaNativeActivity> game;

    @Before
    public void setUp() {
        UnityHostTest.freeSpace(1024);
        // setup() takes the activity through create, start and resume. The following pause puts it
        // in the background, which most tests here need; nothingIsShownWithTheGameInFront resumes
        // it to get the opposite case.
        game = Robolectric.buildActivity(CustomCymezaNativeActivity.class).setup().pause();
        // Runs after the activity exists, so every Schedule call in the tests goes to an
        // initialized helper.
        NotificationsHelper.Initialization(app);
    }

    /**
     * Sends the alarm's PendingIntent directly instead of advancing the clock.
     * getNextScheduledAlarm also removes the alarm from the shadow queue, so repeated calls never
     * reach a stale one. The result is null when nothing was shown, because notification 1 is then
     * absent.
     */
    private Notification fire(int id, boolean sound, String message) {
        NotificationsHelper.Schedule(id, sound, "title", message, 60, 7, 12);
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        try {
            alarm.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled alarm intent becomes a test failure, so callers need not handle the
            // checked exception.
            throw new AssertionError(e);
        }
        idle();
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void scheduledNotificationsAreShownStacked() throws Exception {
        // now is read before Schedule, and the 5000 ms tolerance covers the gap between the two
        // calls. A 3600 s delay is expected to trigger at now + 3,600,000 ms.
        long now = System.currentTimeMillis();
        NotificationsHelper.Schedule(5, true, "title", "Troops ready", 3600, 7, 12);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3600_000, alarm.getTriggerAtMs(), 5000);
        // Cancel with the same id must remove the alarm, which leaves the queue empty before fire
        // adds its own.
        NotificationsHelper.Cancel(5);
        assertNull(alarms.peekNextScheduledAlarm());

        Notification first = fire(5, true, "m1");
        assertEquals("m1", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(first.sound);
        // Five silent messages, ids 2 to 6, go into the same notification instead of adding new
        // ones.
        for (int i = 2; i <= 6; i++)
            fire(i, false, "m" + i);
        Notification stacked = shadowOf(notifications).getNotification(1);
        assertEquals(1, shadowOf(notifications).size());
        // The big text lists messages newest first, separated by blank lines, and m1 is not in it.
        // number is 5, and sound is null because the latest message, m6, was silent.
        assertEquals("m6\n\nm5\n\nm4\n\nm3\n\nm2", stacked.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(5, stacked.number);
        assertNull(stacked.sound);

        // Sending the delete intent removes the notification and resets the stack. The next
        // message, m7, therefore starts a big text holding only itself.
        stacked.deleteIntent.send();
        idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("m7", fire(7, true, "m7").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void nothingIsShownWithTheGameInFront() throws Exception {
        // With the game in front, the alarm still fires and the message is logged, but nothing is
        // displayed.
        game.resume();
        fire(3, true, "hidden");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, new JSONArray(NotificationTrackingHelper.GetAllNotification()).length());
    }

    @Test
    public void logKeepsEntriesAndRewritesOnlyTheNewest() throws Exception {
        // An empty log reads as null, not as an empty array.
        assertNull(NotificationTrackingHelper.GetAllNotification());
        SharedPreferences prefs = app.getSharedPreferences("CustomCymezaNativeActivity", 0);
        // Seeds the stored set directly with two entries. The regex rewrites their d fields to the
        // fixed values 1000 and 2000, so the newest entry is known.
        prefs.edit().putStringSet("notification_set", Set.of(
                new NotificationData(true, 7, 0, 0).ToJson().replaceAll("\"d\":\\d+", "\"d\":1000"),
                new NotificationData(false, 8, 3, 0).ToJson().replaceAll("\"d\":\\d+", "\"d\":2000"))).commit();

        // Only the entry with the largest d (2000) gets a = 2; the other keeps 0. The last
        // notification date is that d, returned as a string.
        NotificationTrackingHelper.ChangeLastActionId(2);
        assertEquals("2000", NotificationTrackingHelper.GetLastNotificationDate());
        JSONArray log = new JSONArray(NotificationTrackingHelper.GetAllNotification());
        for (int i = 0; i < log.length(); i++) {
            // Each array element is itself a JSON string, hence the second parse.
            JSONObject entry = new JSONObject(log.getString(i));
            assertEquals(entry.getLong("d") == 2000 ? 2 : 0, entry.getInt("a"));
        }

        NotificationTrackingHelper.RemoveLogs();
        assertNull(NotificationTrackingHelper.GetAllNotification());
        fire(1, true, "logged");
        // After RemoveLogs, the single entry written by fire has t equal to 7.
        assertEquals(7, new JSONObject(new JSONArray(NotificationTrackingHelper.GetAllNotification()).getString(0)).getInt("t"));
        // RemoveNotifications also empties the log.
        NotificationsHelper.RemoveNotifications(app);
        assertNull(NotificationTrackingHelper.GetAllNotification());
    }

    @Test
    public void openReasonFollowsTheLaunch() {
        // An intent carrying open_from_key gives OpenFromNotification.
        Intent fromNotification = new Intent(app, CustomCymezaNativeActivity.class).putExtra("open_from_key", 1);
        game.newIntent(fromNotification).resume();
        assertEquals(NotificationTrackingHelper.OpenFromNotification, NotificationTrackingHelper.GetOpenReason());
        // An intent carrying only a profile extra gives OpenFromIcon.
        game.pause().newIntent(new Intent(app, CustomCymezaNativeActivity.class).putExtra("profile", 0)).resume();
        assertEquals(NotificationTrackingHelper.OpenFromIcon, NotificationTrackingHelper.GetOpenReason());
        // A plain pause and resume with no new intent gives OpenFromTray.
        game.pause().resume();
        assertEquals(NotificationTrackingHelper.OpenFromTray, NotificationTrackingHelper.GetOpenReason());
    }
}
