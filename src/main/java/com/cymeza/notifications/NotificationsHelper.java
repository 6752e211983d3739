/*
 * Schedules and cancels local notifications as AlarmManager broadcasts to LocalNotifier, using
 * uniqueId as the PendingIntent request code so that Cancel can find what Schedule created.
 * Schedule and Cancel both use the context stored by Initialization, so it must run first.
 * RemoveNotifications clears the notification log that NotificationTrackingHelper keeps.
 */
package com.cymeza.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.unity.UnityCallable;

import java.util.Calendar;

public final class NotificationsHelper
{
	public static final String TAG = "Notification";

	/**
	 * Set only by Initialization; Schedule and Cancel dereference it.
	 */
	private static Context _appContext;

	@UnityCallable
	public static void Initialization(Context context)
	{
		_appContext = context;
	}

	@UnityCallable
    public static void Schedule(int uniqueId,
                                boolean useSound,
                                String title,
                                String message,
                                int second,
                                int typeId,
                                int serverId)
	{
		Log.d(TAG, "Sheduling starting ...");

        // Fire time is now plus the given number of seconds; for example, second=3600 fires one
        // hour from now.
        Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, second);

		Intent alarmIntent = new Intent(_appContext, LocalNotifier.class);
		alarmIntent.putExtra("title_key", title);
		alarmIntent.putExtra("message_key", message);
		alarmIntent.putExtra("type_key", LocalNotifier.NotificationShowType);
		alarmIntent.putExtra("sound_key", useSound);

        // This is the key NotificationTrackingHelper.LogLocalNotification reads for the type id.
        alarmIntent.putExtra("typeid_key", typeId);
        alarmIntent.putExtra("cli", serverId);

		// FLAG_UPDATE_CURRENT makes a second Schedule with the same uniqueId replace the extras.
		// Setting an alarm for the same PendingIntent replaces the earlier alarm instead of adding
		// a second one.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(_appContext, uniqueId, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)_appContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);

		Log.d(TAG, "Sheduling ... OK");
	}

	@UnityCallable
	public static void Cancel(int uniqueId)
	{
		Log.d(TAG, "Canceling starting ...");

		Intent intent = new Intent(_appContext, LocalNotifier.class);
		// make sure the pending intent matches the one used in the schedule method
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_appContext, uniqueId, intent, PendingIntent.FLAG_NO_CREATE);

		// FLAG_NO_CREATE returns null when nothing was scheduled under this id, so cancelling an
		// unknown id does nothing. Extras are not part of the match.
		if (pendingIntent != null)
		{
			AlarmManager alarmManager = (AlarmManager)_appContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups for this id
			// return null.
			pendingIntent.cancel();
		}

		Log.d(TAG, "Canceling ... OK");
	}

    @UnityCallable
    public static void RemoveNotifications(Context app)
    {
        // Uses the caller's context rather than _appContext; storing null removes the key.
        SharedPreferences data = app.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putStringSet("notification_set", null);
        editor.apply();
        Log.i(TAG, "Notifications removed");
    }
}
