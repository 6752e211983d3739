package com.cymeza.totaldom;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Connects to Google Play Games when created and tells native code whether it is connected. A
 * failure that the user can resolve starts the resolution; its result comes back through
 * onSignInComplete.
 */
public class PlayServicesController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	static private final String TAG = "PlayServicesController";
	// TotalDominationActivity routes results of this request code to onSignInComplete.
	static final int RC_SIGN_IN = 9001;
	
	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;
	
	public PlayServicesController(Activity activity)
	{
		mActivity = activity;
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		TotalDominationActivity.nativePlayServicesConnected();
	}
	
	@Override
	public void onConnectionSuspended(int cause)
	{
		TotalDominationActivity.nativePlayServicesDisconnected();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(mActivity, RC_SIGN_IN);
				return;
			}
			catch (IntentSender.SendIntentException e)
			{
				Log.e(TAG, e.toString());
			}
		}
		TotalDominationActivity.nativePlayServicesDisconnected();
	}
	
	public void onSignInComplete(int resultCode)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			mGoogleApiClient.connect();
		}
		else
		{
			TotalDominationActivity.nativePlayServicesDisconnected();
		}
	}
}
