package com.cymeza.totaldom;

import android.app.Activity;

/**
 * Holds the game's activity for native code.
 */
public class SupportManager
{
	private Activity mActivity;
	
	public SupportManager(Activity activity)
	{
		mActivity = activity;
	}
}
