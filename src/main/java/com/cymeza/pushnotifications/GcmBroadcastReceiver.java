/*
 * Passes each received push on to GcmIntentService.
 */
package com.cymeza.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM pushes and hands each to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// setComponent changes and returns the received intent, so the service gets its original
		// action and extras.
		context.startService(intent.setComponent(new ComponentName(context, GcmIntentService.class)));
	}
}
