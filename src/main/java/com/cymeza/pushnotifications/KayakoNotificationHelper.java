/*
 * Handles pushes carrying "ti": all four string keys must be present,
 * KayakoHelper.onKayakoAnswerReceived gets the "ti" and "t" values, and a system notification
 * tagged OPENED_FROM_KAYAKO is shown only while the activity is not visible. A return of false
 * lets GcmIntentService try its other handlers.
 */
package com.cymeza.pushnotifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.NotificationTrackingHelper;
import com.cymeza.social.KayakoHelper;

public final class KayakoNotificationHelper
{
	static final String TAG = "KayakoNotifHelper";

	public static boolean ProcessNotification(Context context, Bundle extras)
	{
		if(extras == null)
			return false;

		if(!GcmNotificationHelper.ContainsStringKey(extras, "ti"))
            return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "message"))
			return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "sound"))
			return false;

        if(!GcmNotificationHelper.ContainsStringKey(extras, "t"))
            return false;

		try
		{
			String soundSet = extras.getString("sound", "1");
			boolean useSound = !soundSet.equals("0");
			String message = extras.getString("message");
			String kayakoID = extras.getString("ti");
            String typeId = extras.getString("t");
            // A non-numeric "cli" throws here, before the KayakoHelper callback, so nothing is
            // reported.
            int serverId = Integer.parseInt(extras.getString("cli", "-1"));

			KayakoHelper.onKayakoAnswerReceived(kayakoID, typeId);

            // When the game is on screen, nothing is shown but true is still returned, so no other
            // handler shows the push either.
            if(!CustomApplication.isActivityVisible())
                NotificationSender.SendNotification(context, message, useSound, NotificationTrackingHelper.OPENED_FROM_KAYAKO, serverId);
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			return false;
		}

		Log.i(TAG, "Push processed as 'Kayako push'");
		return true;
	}
}
