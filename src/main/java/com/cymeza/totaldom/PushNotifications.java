package com.cymeza.totaldom;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with GCM for the given sender in the background and keeps the
 * registration id.
 */
public class PushNotifications
{
	static private final String TAG = "PushNotifications";
	
	private volatile String mRegistrationId = "";
	
	public PushNotifications(final String senderId, final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mRegistrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
					Log.i(TAG, "Registered with GCM, id = " + mRegistrationId);
				}
				catch (IOException e)
				{
					Log.e(TAG, "GCM registration failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
