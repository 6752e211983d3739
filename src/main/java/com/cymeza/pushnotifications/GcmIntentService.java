/*
 * Receives GCM broadcasts on an IntentService worker thread, one intent at a time. Only regular
 * messages with non-empty extras are handled; send errors and deleted-message notices are just
 * logged. sendNotification offers the payload to three handlers in turn (the Kayako handler, game
 * push, unknown) and stops at the first that returns true.
 */
package com.cymeza.pushnotifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.NotificationTrackingHelper;

public class GcmIntentService extends IntentService
{

	public static final String TAG = "GCMIntentService";

	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

        // A message without extras, or with empty extras, is ignored.
        if (extras != null && !extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Log.e(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.w(TAG, "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				sendNotification(extras);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
	}

	private void sendNotification(Bundle extras)
	{
        // Order matters. The Kayako handler needs "ti", "message", "sound" and "t"; game push
        // needs "t", "message" and "date"; unknown needs only "message". A payload with all of
        // "ti", "message", "sound", "t" and "date" is therefore handled by the Kayako handler.
        boolean processed = KayakoNotificationHelper.ProcessNotification(this, extras);
        if (!processed)
            processed = ProcessGamePush(extras);
        if (!processed)
            processed = ProcessUnknown(extras);

        if(!processed)
            Log.e(TAG, "Push notification error: can't process notification data");
	}

    private boolean ProcessUnknown(Bundle extras)
    {
        if(extras == null)
            return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "message"))
            return false;

        // Sound stays on unless "sound" is exactly "0"; it is also on when the key is absent.
        String soundSet = extras.getString("sound", "1");
        boolean useSound = !soundSet.equals("0");
        String message = extras.getString("message");
        // "cli" defaults to -1 when the payload has no server id.
        int serverId = Integer.parseInt(extras.getString("cli", "-1"));

        NotificationSender.SendNotification(this, message, useSound, serverId);

        Log.i(TAG, "Push processed as 'Unknown'");

        return true;
    }

    private boolean ProcessGamePush(Bundle extras)
    {
        if(extras == null)
            return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "t"))
            return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "message"))
            return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "date"))
            return false;

        try
        {
            String soundSet = extras.getString("sound", "1");
            boolean useSound = !soundSet.equals("0");
            String message = extras.getString("message");
            int serverId = Integer.parseInt(extras.getString("cli", "-1"));

            if (message == null)
                return false;

            // The push is logged before it is shown. If "t" or "c" is not numeric, the exception
            // lands in the catch below, so ProcessUnknown then shows the message as an unknown
            // push.
            NotificationTrackingHelper.LogPushNotification(this, extras);

            NotificationSender.SendNotification(this, message, useSound, serverId);
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            return false;
        }

        Log.i(TAG, "Push processed as 'Game push'");

        return true;
    }
}
