/*
 * Shows a single app notification that stacks recent message texts, keeping them in the native
 * activity's SharedPreferences between calls. SendNotification merges the new message with the
 * saved ones, writes the list back and posts under a fixed id, so each call replaces the last
 * notification. Tapping it opens the native activity with the open reason and server id.
 * Dismissing it broadcasts ClearMessagesType to LocalNotifier, which calls ClearMessages. A
 * "show_notification_tag" preference stored as false stops sending entirely.
 */
package com.cymeza.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.cymeza.CustomCymezaNativeActivity;

import java.util.ArrayList;

public final class NotificationSender {

    private static final String EMPTY = "";
    /**
     * Different request codes keep the open and delete PendingIntents apart.
     */
    private final static int OPEN_ID = 1;
    private final static int DELETE_ID = 2;
    private static final String TAG = "Notification";
    private static final String MESSAGES_KEY = "last_messages_tag_";
    /**
     * Reusing one id makes each new notification replace the one already shown.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Caps the list at the new message plus up to MessagesSize - 1 saved ones.
     */
    private static final int MessagesSize = 5;

    public static void SendNotification(Context context, String message, boolean enableSound, int openedReason, int serverId) {
        Log.d(TAG, "Notification starting ...");

        if (!NeedNotification(context)) {
            return;
        }

        final SharedPreferences preferences =
                context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        final ArrayList<String> messages = new ArrayList<>();
        messages.add(message);

        // Append previously shown messages, newest first
        for (int i = 0; i < MessagesSize - 1; ++i) {
            // Only keys 0 to 3 are read, stopping at the first empty one. Saved A, B, C, D plus a
            // new E give the list E, A, B, C, D, written to keys 0 to 4. The next call reads E, A,
            // B, C, so D drops out.
            String saved = preferences.getString(MESSAGES_KEY + Integer.toString(i), EMPTY);
            if (saved.equals(EMPTY))
                break;

            messages.add(saved);
        }

        int number = 0;

        final SharedPreferences.Editor edit = preferences.edit();
        for (String msg : messages) {
            edit.putString(MESSAGES_KEY + Integer.toString(number++), msg);
        }
        // apply writes in the background; the notification is built from the list held in memory.
        edit.apply();

        final Intent contentIntent = new Intent(context, CustomCymezaNativeActivity.class);
        contentIntent.putExtra("open_from_key", openedReason);
        contentIntent.putExtra(NotificationKeys.C_SERVER_ID, serverId);


        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the latest open reason and server id are the ones delivered.
        final PendingIntent messagePIntent = PendingIntent.getActivity(
                context, OPEN_ID, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent deleteIntent = new Intent(context, LocalNotifier.class);
        deleteIntent.putExtra(NotificationKeys.L_TYPE_KEY, LocalNotifier.ClearMessagesType);

        final PendingIntent deletePIntent = PendingIntent.getBroadcast(
                context, DELETE_ID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources resources = context.getResources();
        // Resources are looked up by name at run time; getIdentifier returns 0 when a name is not
        // found.
        int smallIconId = resources.getIdentifier("ic_notifications_small", "drawable", context.getPackageName());
        int iconId = resources.getIdentifier("ic_notifications", "drawable", context.getPackageName());
        int notificationTitleId = resources.getIdentifier("notification_title", "string", context.getPackageName());

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);

        final Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(notificationTitleId));
        // The expanded view shows all texts newest first, separated by blank lines. The collapsed
        // view and the ticker show only the new message.
        bigTextStyle.bigText(TextUtils.join("\n\n", messages));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentIntent(messagePIntent)
                .setDeleteIntent(deletePIntent)
                .setAutoCancel(true)
                .setLargeIcon(icon)
                .setSmallIcon(smallIconId)
                .setContentTitle(context.getString(notificationTitleId))
                .setTicker(message)
                .setContentText(message)
                .setStyle(bigTextStyle);

        // The count appears only once more than one message is stacked.
        if (messages.size() > 1) {
            builder.setNumber(messages.size());
        }

        if (enableSound) {
            builder.setSound(notificationSound);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
        Log.d(TAG, "Notification ... OK");
    }


    public static void SendNotification(Context context, String message, boolean enableSound, int serverId) {
        SendNotification(context, message, enableSound, NotificationKeys.LaunchAfterNotificationClick, serverId);
    }

    public static void ClearMessages(Context context) {
        Log.d(TAG, "Start clear messages ...");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancelAll removes every notification this app has posted, not only this one.
        notificationManager.cancelAll();

        final SharedPreferences preferences =
                context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        final SharedPreferences.Editor edit = preferences.edit();
        // Removes keys 0 to 3.
        for (int i = 0; i < MessagesSize - 1; ++i) {
            edit.remove(MESSAGES_KEY + Integer.toString(i));
        }

        // commit runs synchronously, so its success or failure can be logged here.
        if (edit.commit()) {
            Log.d(TAG, "Commit ... OK");
        } else {
            Log.d(TAG, "Commit failed. Messages not deleted;");
        }
    }


    private static boolean NeedNotification(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Notifications stay on unless this flag was stored as false.
        return prefs.getBoolean("show_notification_tag", true);
    }
}
