/*
 * Gathers the analytics and crash-report calls made by native code or the activity. It fetches the
 * advertising id in the background and passes it to native code, attaches user details to
 * Crittercism as metadata, and sends events to Google Analytics and AdX. The context is held
 * weakly, so each method that needs it checks for null and logs an error when it is gone.
 * registerGoogleAnalytics must run before googleLog sends anything. The static advertising id
 * reads "NO_ID" until the lookup ends, then holds the id or an empty string.
 */
package com.cymeza.totaldom;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.helpshift.Helpshift;
import com.cymeza.tdreborn.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class TrackingManager 
{	
	private static final String TAG = "TrackingManager";
	
	/**
	 * Weak so that a stored activity is not kept alive; get may return null later.
	 */
	private WeakReference<Context> mContext;
	private static String mAdvertisingId = "NO_ID";
	/**
	 * Created once by registerGoogleAnalytics; while it is null, googleLog drops events.
	 */
	private Tracker mGoogleTracker = null;
	
	public TrackingManager(Context context)
	{
		mContext = new WeakReference<Context>(context);
		
	    initializeAdvertisingId();
	}
	
	/**
	 * getAdvertisingIdInfo must not run on the main thread, so it runs in doInBackground.
	 * onPostExecute then stores the result on the main thread and passes it to native code. A
	 * failure is logged and yields an empty string, so native code receives either the id or an
	 * empty string.
	 */
	private void initializeAdvertisingId()
	{
		AsyncTask<Void, Void, String> advertisingIdTask = new AsyncTask<Void, Void, String>() 
		{
	        @Override
	        protected String doInBackground(Void... params) 
	        {
	            String advertisingId = "";

	            try 
	            {
	            	AdvertisingIdClient.Info   info 	  = AdvertisingIdClient.getAdvertisingIdInfo(mContext.get());
	            	advertisingId			 = info.getId();
	            } 
	            catch (GooglePlayServicesNotAvailableException _e) 
	            {
	            	Log.e(TAG, "initializeAdvertisingId: GooglePlayServices is not available, message = " + _e.getMessage());
	            } 
	            catch (GooglePlayServicesRepairableException _e) 
	            {
	            	Log.e(TAG,"initializeAdvertisingId: Recoverable error, message = " + _e.getMessage());
	            }
	            catch (Exception _e)
	            {
	            	Log.e(TAG,"initializeAdvertisingId: Exception occured, message = " + _e.getMessage());
	            }
	            return advertisingId;
	        }
	 
	        @Override
	        protected void onPostExecute(String result) 
	        {
	        	mAdvertisingId = result;
	        	TrackingManager.nativeAdvertisingIdReceived(mAdvertisingId);
	        }
		};
		advertisingIdTask.execute();
	}
	
	public String getAdvertisingId()
	{
		return mAdvertisingId;
	}
	
	/**
	 * The text is left as a breadcrumb in both Crittercism and the support SDK; it is not reported
	 * as an exception.
	 */
	public void pushAssertLog(String str) 
	{
		Crittercism.leaveBreadcrumb(str);
		HelpshiftController.leaveBreadCrumb(str);
	}
	
	public void setUserId(String _userId)
	{
		Crittercism.setUsername(_userId);
		HelpshiftController.setUserIdentifier(_userId);
	}
	
	/**
	 * Each user setter builds a one-key JSON object for Crittercism.setMetadata. This one also
	 * gives the support SDK the name with an empty email.
	 */
	public void setUserName(String _userName)
	{
		JSONObject meta = new JSONObject();
		try 
		{
			meta.put("user_name", _userName);
		} 
		catch (Exception e) 
		{
			Crittercism.logHandledException(e);
		}
		Crittercism.setMetadata(meta);
		Helpshift.setNameAndEmail(_userName, "");
	}
	
	public void setIsNewUser(boolean _isNew)
	{
		JSONObject meta = new JSONObject();
		try 
		{
			meta.put("is_new_user", _isNew);
		} 
		catch (Exception e) 
		{
			Crittercism.logHandledException(e);
		}
		Crittercism.setMetadata(meta);
	}
	
	/**
	 * The level is stored as a JSON number, not a string; setServerId does the same.
	 */
	public void setUserLevel(int _level)
	{
		JSONObject meta = new JSONObject();
		try 
		{
			meta.put("user_level", _level);
		} 
		catch (Exception e) 
		{
			Crittercism.logHandledException(e);
		}
		Crittercism.setMetadata(meta);
	}
	
	public void setUserLocale(String _locale)
	{
		JSONObject meta = new JSONObject();
		try 
		{
			meta.put("user_locale", _locale);
		} 
		catch (Exception e) 
		{
			Crittercism.logHandledException(e);
		}
		Crittercism.setMetadata(meta);
	}
	
	
	public void setUserIsDepositor(boolean _isDepositor)
	{
		JSONObject meta = new JSONObject();
		try 
		{
			meta.put("is_depositor", _isDepositor);
		} 
		catch (Exception e) 
		{
			Crittercism.logHandledException(e);
		}
		Crittercism.setMetadata(meta);
	}
	
	public void setServerId(int _serverId)
	{
		JSONObject meta = new JSONObject();
		try 
		{
			meta.put("server_id", _serverId);
		} 
		catch (Exception e) 
		{
			Crittercism.logHandledException(e);
		}
		Crittercism.setMetadata(meta);
	}
	
	/**
	 * An existing tracker is kept, so repeated calls change nothing. A new Extensions object is
	 * built only to read the game version.
	 */
	public void registerGoogleAnalytics()
	{
		if(null == mGoogleTracker) 
		{
			Context appContext = mContext.get();
			if(null != appContext) 
			{
				Extensions extensions = new Extensions(appContext);
				String appId = appContext.getString(R.string.app_id);
				String appName = appContext.getString(R.string.app_name);
				String appVersion = extensions.getGameVersion();
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
				final String GA_PROPERTY_ID = appContext.getString(R.string.GAPropertyId);
				mGoogleTracker = analytics.newTracker(GA_PROPERTY_ID);
				mGoogleTracker.enableExceptionReporting(true);
				mGoogleTracker.enableAdvertisingIdCollection(true);
				mGoogleTracker.setAppId(appId);
				mGoogleTracker.setAppName(appName);
				mGoogleTracker.setAppVersion(appVersion);
			} 
			else 
			{
				Log.e(TAG, "GoogleAnalytics is not registered as the context has been lost.");
			}
		}
	}
	
	/**
	 * Sends one event per entry, with the key as category and the value as action. Order follows
	 * HashMap iteration, not insertion. Nothing is sent while no tracker is registered.
	 */
	public void googleLog(HashMap<String, String> _params)
	{
		if(null == mGoogleTracker)
		{
			Log.e(TAG, "GoogleAnalytics event dropped as no tracker is registered.");
			return;
		}
		for(String key : _params.keySet())
		{
			String value = _params.get(key);
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(key);
			eventBuilder.setAction(value);
			mGoogleTracker.send(eventBuilder.build());
		}
	}
	
	/**
	 * The first call passes isUpdate false, then stores "true", so later launches pass true. For
	 * example, a first launch reads "", gives false and stores "true"; the next launch reads
	 * "true" and gives true.
	 */
	public void registerAdx()
	{
		Context context = mContext.get();
		if(null != context) 
		{
			SharedPreferences prefs = context.getSharedPreferences(TotalDominationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
			boolean isUpdate = prefs.getString(TotalDominationActivity.IS_UPDATE, "").equalsIgnoreCase("true");
			int isBlocked = 0;
			AdXConnect.getAdXConnectInstance(context, isUpdate, isBlocked);
			if(!isUpdate)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString(TotalDominationActivity.IS_UPDATE, "true");
				editor.apply();
			}
		}
		else
		{
			Log.e(TAG, "Adx is not registered as the context has been lost.");
		}
	}
	
	/**
	 * One AdX call per map entry, with the key second, the value last and the middle two empty.
	 * Order follows HashMap iteration.
	 */
	public void adxTrackEvent(HashMap<String, String> _params)
	{
		Context context = mContext.get();
		if(null != context) 
		{
			for(String key : _params.keySet())
			{
				String value = _params.get(key);
				AdXConnect.getAdXConnectEventInstance(context, key, "", "", value);
			}
		}
		else
		{
			Log.e(TAG, "adxTrackEvent failed as the context has been lost.");
		}
	}
	
	/**
	 * Each entry becomes its own "Sale" call with its key and value, so a map with two entries
	 * makes two calls.
	 */
	public void adxTrackPurchase(HashMap<String, String> _params)
	{
		Context context = mContext.get();
		if(null != context) 
		{
			for(String key : _params.keySet())
			{
				String value = _params.get(key);
				AdXConnect.getAdXConnectEventInstance(context, "Sale", key, value);
			}
		}
		else
		{
			Log.e(TAG, "adxTrackPurchase failed as the context has been lost.");
		}
	}
	
	/**
	 * Returns an empty string when the context is gone; otherwise it returns whatever AdX reports.
	 */
	public String getReferral()
	{
		String retval = "";
		Context context = mContext.get();
		if(null != context) 
		{
			int isBlocked = 0;
			retval = AdXConnect.getAdXReferral(context, isBlocked);
		}
		else
		{
			Log.e(TAG, "getReferral failed as the context has been lost.");
		}
		return retval;
	}
	
	/**
	 * Sends nothing for null data or for an ADXID parameter that is missing or empty. A URI whose
	 * query holds ADXID=abc sends DeepLinkLaunch with the referrer abc.
	 */
	public void trackDeepLink(Uri data)
	{
		Context context = mContext.get();
		if(null != context) 
		{
			if (null != data)
			{
				String referrer = data.getQueryParameter("ADXID");
				if (null!= referrer && referrer.length() > 0)
				{
					AdXConnect.getAdXConnectEventInstance(context, "DeepLinkLaunch", referrer, "");
				}
			}
		}
		else
		{
			Log.e(TAG, "trackDeepLink failed as the context has been lost.");
		}
	}
	
	public void appiraterSignificantEvent()
	{
		Appirater.significantEvent();
	}
	
	/**
	 * Called on the main thread from onPostExecute with the id or an empty string.
	 */
	private static native void nativeAdvertisingIdReceived(String advertisingId);
}
