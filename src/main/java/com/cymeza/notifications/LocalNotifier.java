/*
 * Handles broadcasts that either show a notification or clear the stored notification texts,
 * chosen by the integer under L_TYPE_KEY.
 */
package com.cymeza.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LocalNotifier extends BroadcastReceiver {

    private static final String TAG = "Notification";

    public static final int ClearMessagesType = 2;
    public static final int NotificationShowType = 1;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Raceived intent. Start process ...");

        Bundle bundle = intent.getExtras();

        if (!bundle.containsKey(NotificationKeys.L_TYPE_KEY)) {
            Log.d(TAG, "Type not found. Stop process.");
            return;
        }

        // Type 1 shows a notification and type 2 clears the texts; NotificationSender sends type 2
        // when the user dismisses its notification. Any other value is ignored.
        int type = bundle.getInt(NotificationKeys.L_TYPE_KEY);

        switch (type) {
            case NotificationShowType:

                String message = bundle.getString(NotificationKeys.L_MESSAGE_KEY);
                // A show request with no message text is dropped, and its tracking log is skipped
                // too.
                if (message == null)
                    break;

                // When the extras leave them out, sound defaults to on and the server id to
                // ServerIdNone (-1).
                boolean enableSound = bundle.getBoolean(NotificationKeys.L_SOUND_KEY, true);

                int serverId = bundle.getInt(NotificationKeys.C_SERVER_ID, NotificationKeys.ServerIdNone);
                NotificationTrackingHelper.LogLocalNotification(context, bundle);

                NotificationSender.SendNotification(context, message, enableSound, serverId);
                break;

            case ClearMessagesType:

                NotificationSender.ClearMessages(context);
                break;
        }
    }
}
