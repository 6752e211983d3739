package com.cymeza.pushnotifications;

import android.os.Bundle;

import com.cymeza.CustomCymezaNativeActivity;

public final class GcmNotificationHelper
{
	/**
	 * True when the key holds a String.
	 */
	public static boolean ContainsStringKey(Bundle extras, String key)
	{
		return extras.get(key) instanceof String;
	}

	/**
	 * A notification arrived while the game was not visible; the Unity scripts read the flag.
	 */
	public static void OnLoadNotifications()
	{
		CustomCymezaNativeActivity.HasNewNotification = true;
	}
}
