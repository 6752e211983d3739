package com.cymeza;

import android.app.Application;

/**
 * The application. It tells whether the game's activity is visible: from its creation or resume
 * until its pause.
 */
public class CustomApplication extends Application
{
	private static boolean mActivityVisible;

	public static boolean isActivityVisible()
	{
		return mActivityVisible;
	}

	public static void activityCreated()
	{
		mActivityVisible = true;
	}

	public static void activityResumed()
	{
		mActivityVisible = true;
	}

	public static void activityPaused()
	{
		mActivityVisible = false;
	}
}
