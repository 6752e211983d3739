package com.cymeza.totaldom;

import android.app.Activity;
import android.app.Application;

import com.cymeza.tdreborn.R;
import com.helpshift.Helpshift;

/**
 * Sets up the Helpshift support SDK and hands breadcrumbs and the user's id on to it.
 */
public class HelpshiftController
{
	public static void Init(Application application, Activity activity)
	{
		Helpshift.install(application, application.getString(R.string.HelpshiftApiKey),
				application.getString(R.string.HelpshiftDomain), application.getString(R.string.HelpshiftAppId));
	}
	
	public static void leaveBreadCrumb(String breadCrumb)
	{
		Helpshift.leaveBreadCrumb(breadCrumb);
	}
	
	public static void setUserIdentifier(String userId)
	{
		Helpshift.setUserIdentifier(userId);
	}
}
