/*
 * Keeps a log of received notifications, stored as JSON strings in a string set under
 * "notification_set" in the SharedPreferences file named after CustomCymezaNativeActivity, and
 * records why the app was launched. LogLocalNotification and LogPushNotification both go through
 * saveNotification, which reads a copy of the set, adds one NotificationData entry and writes the
 * whole set back. The Unity-callable methods read the same set to return every entry, return the
 * date of the newest one, rewrite the newest one's action id or clear the log. For the launch
 * reason, OnOpenFromIntent has to run before SetLaunchReason; otherwise the launch counts as from
 * the tray.
 */
package com.cymeza.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.cymeza.unity.UnityCallable;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTrackingHelper
{
	/**
	 * Intent extra read by SetLaunchReason; only the value OPENED_FROM_NOTIFICATION (1) counts as
	 * a launch from a notification.
	 */
	public static final String OPEN_FROM_KEY = "open_from_key";

    /**
     * Default for a missing "typeid_key" in LogLocalNotification; the entry is still saved with -1
     * as its type.
     */
    public static final int OPENED_UNPARSED = -1;
    public static final int OPENED_FROM_NOTIFICATION = 1;
    public static final int OPENED_FROM_KAYAKO = 2;

    /**
     * Values of mOpenReason. OpenFromTray is 0, the same as the field's default, so it is the
     * reason reported before SetLaunchReason ever runs.
     */
    public static final int OpenFromTray = 0x0000;

    public static final int OpenFromIcon         = 0x0001;
    public static final int OpenFromNotification = 0x0002;

    private static final String LOG_TAG = "NotificationH";

    /**
     * Set by OnOpenFromIntent and reset by the next SetLaunchReason, so it affects a single
     * launch.
     */
    private static boolean mIsOpenFromIntent = false;

    private static int mOpenReason;

    @UnityCallable
    public static long threadCpuTime() {
        return Debug.threadCpuTimeNanos();
    }

    @UnityCallable
    public static int GetOpenReason()
    {
        return mOpenReason;
    }

    @UnityCallable
    public static String GetAllNotification()
    {
        // Stays null rather than "[]" when the log is empty, so callers must handle null.
        String result = null;

        Set<String> set = readNotificationsLogs(UnityPlayer.currentActivity);
        if(set.size() != 0)
        {
            JSONArray jArray = new JSONArray();
            for (String item : set)
            {
                try
                {
                    jArray.put(item);
                }
                catch (Exception ex)
                {
                    Log.d(LOG_TAG, ex.getMessage());
                }
            }
            Log.d(LOG_TAG, "Returned " + jArray.length() + " notifications");

            if(jArray.length() != 0)
                result = jArray.toString();
        }

        return result;
    }

    @UnityCallable
    public static void ChangeLastActionId(int actionId)
    {
        Set<String> set = readNotificationsLogs(UnityPlayer.currentActivity);
        if(set.size() != 0)
        {
            // The newest entry is the one with the largest "d" value, not the most recently
            // inserted one.
            String item = getLastNotification(set);
            try
            {
                NotificationData data = NotificationData.FromJson(item, actionId);
                if(data != null)
                {
                    // Entries are immutable strings, so the old string is removed and the
                    // re-serialised one is added in its place.
                    set.remove(item);
                    set.add(data.ToJson());
                    updateNotificationsLogs(set, UnityPlayer.currentActivity);
                }
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }

    @UnityCallable
    public static void RemoveLogs()
    {
        // putStringSet with null acts like removing the key, so the next read returns an empty
        // set.
        updateNotificationsLogs(null, UnityPlayer.currentActivity);
        Log.d(LOG_TAG, "Notifications removed");
    }

    @UnityCallable
    public static String GetLastNotificationDate()
    {
        String result = null;

        Set<String> set = readNotificationsLogs(UnityPlayer.currentActivity);
        if(set.size() != 0)
        {
            try
            {
                String item = getLastNotification(set);
                JSONObject jObject = new JSONObject(item);
                // A malformed entry is logged, and null is returned just as for an empty log.
                result = NotificationData.GetReceivingDate(jObject);
            }
            catch (JSONException ex)
            {
                Log.d(LOG_TAG, ex.getMessage());
            }
        }

        return result;
    }

    public static void LogLocalNotification(Context context, Bundle bundle)
    {
        // "typeid_key" is the extra that NotificationsHelper.Schedule puts on its alarm intent.
        int typeId = bundle.getInt("typeid_key", NotificationTrackingHelper.OPENED_UNPARSED);
        if(typeId == NotificationTrackingHelper.OPENED_UNPARSED)
            Log.d(LOG_TAG, "Parsing error: " + bundle.toString());

        saveNotification(context, true, typeId, 0);

        if(!CustomApplication.isActivityVisible())
            GcmNotificationHelper.OnLoadNotifications();
    }

    public static void LogPushNotification(Context context, Bundle bundle)
    {
        // Type and campaign arrive as strings and default to "0". A non-numeric value makes
        // parseInt throw before anything is saved, and the exception reaches the caller.
        String typeId = bundle.getString("t", "0");
        String campaignId = bundle.getString("c", "0");

        saveNotification(context, false, Integer.parseInt(typeId), Integer.parseInt(campaignId));

        if(!CustomApplication.isActivityVisible())
            GcmNotificationHelper.OnLoadNotifications();
    }

    public static void OnOpenFromIntent()
    {
        mIsOpenFromIntent = true;
    }

    public static void SetLaunchReason(Intent intent)
    {
        // Without a preceding OnOpenFromIntent, the launch is treated as a launch from the tray.
        if(!mIsOpenFromIntent)
        {
            mOpenReason = OpenFromTray;
            Log.i(LOG_TAG, "Open reason = " + mOpenReason);
            return;
        }
        // If the intent or its extras are missing, the early returns below leave mOpenReason at
        // its previous value.
        mIsOpenFromIntent = false;

        if(intent == null)
            return;

        Bundle bundle = intent.getExtras();
        if(bundle == null)
            return;

        // Extras with open_from_key=1 give OpenFromNotification (2); a missing key reads as -1 and
        // gives OpenFromIcon (1).
        boolean isOpenFromNotification = NotificationTrackingHelper.OPENED_FROM_NOTIFICATION ==
                                         bundle.getInt(NotificationTrackingHelper.OPEN_FROM_KEY, -1);
        if(isOpenFromNotification)
            mOpenReason = OpenFromNotification;
        else
            mOpenReason = OpenFromIcon;
        Log.i(LOG_TAG, "Open reason = " + mOpenReason);
    }

    /**
     * Returns the entry with the largest "d", skipping entries that lack "d" or fail to parse, and
     * returns null if none qualify. With d values 100, 250 and 180 it returns the 250 entry; on a
     * tie, the first one iterated is kept.
     */
    private static String getLastNotification(Set<String> set)
    {
        String result = null;
        long prevDateTime = 0;
        for (String item : set)
        {
            try
            {
                JSONObject jObject = new JSONObject(item);
                if(!jObject.has("d"))
                    continue;

                long date = jObject.getLong("d");
                if(result == null)
                {
                    result = item;
                    prevDateTime = date;
                }
                else  if(date > prevDateTime)
                {
                    prevDateTime = date;
                    result = item;
                }
            }
            catch (JSONException ex)
            {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }

        return result;
    }



    /**
     * Works like ChangeLastActionId but rebuilds the newest entry through FromJson without an
     * action id.
     */
    private static void updateLastNotification()
    {
        Set<String> set = readNotificationsLogs(UnityPlayer.currentActivity);
        if(set.size() != 0)
        {
            String item = getLastNotification(set);
            try
            {
                NotificationData data = NotificationData.FromJson(item);
                if(data != null)
                {
                    set.remove(item);
                    set.add(data.ToJson());
                    updateNotificationsLogs(set, UnityPlayer.currentActivity);
                }
            }
            catch (Exception ex)
            {
                Log.d(LOG_TAG, ex.getMessage());
            }
        }
    }

    private static Set<String> readNotificationsLogs(Context context)
    {
        // This is the same file and key that NotificationsHelper.RemoveNotifications clears.
        SharedPreferences data = context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // copy, so that changes are detected and written back by the editor
        return new LinkedHashSet<String>(data.getStringSet("notification_set", new LinkedHashSet<String>()));
    }

    private static void updateNotificationsLogs(Set<String> set, Context context)
    {
        SharedPreferences data = context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        if(set == null)
            Log.d(LOG_TAG, "Logs Set is null");

        editor.putStringSet("notification_set", set);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate readNotificationsLogs already sees the change.
        editor.apply();
    }

    private static void saveNotification(Context context, boolean isLocal, int typeId, int campaignId)
    {
        Set<String> set = readNotificationsLogs(context);

        int actionId;
        // The action id records whether the notification arrived while the game was on screen;
        // ChangeLastActionId can later overwrite it.
        if(CustomApplication.isActivityVisible())
            actionId = NotificationKeys.InGame;
        else
            actionId = NotificationKeys.NotEffective;
        NotificationData item = new NotificationData(isLocal, typeId, campaignId, actionId);

        String json = item.ToJson();
        // If serialisation gives null, nothing is added, but the unchanged set is still written
        // back.
        if(json != null)
            set.add(json);

        updateNotificationsLogs(set,  context);
    }
}
