/*
 * Answers device and app queries for Unity through static methods: build strings, identifiers,
 * screen size and density, notification permission, package version and free disk space. Methods
 * that need a Context take it from `UnityPlayer.currentActivity`, so that activity must already
 * exist. The advertising ID is fetched asynchronously. `GetAdvertisingInfoAsync` stores the
 * receiver name and posts to the UI thread. There an AsyncTask reads the ID in the background and
 * sends it as JSON to the receiver's `OnAdvertisingInfoReceived`. The hosting activity also calls
 * `getFreeSpaceMB` at startup.
 */
package com.cymeza;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cymeza.InstallTracking.InstalTrackingReceiver;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo 
{
	@UnityCallable
	public static String GetLocale() {
		// `Locale.toString` gives language and country joined by an underscore, such as "en_US".
		return Locale.getDefault().toString();
	}

	@UnityCallable
	public static String GetOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	@UnityCallable
	public static String GetDevice() {
		return Build.DEVICE;
	}
	
	@UnityCallable
	public static String GetModelAndProduct() {
		return Build.MODEL + " (" + Build.PRODUCT + ")";
	}

	@UnityCallable
	public static String GetModelFullName() 
	{
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix check: manufacturer "Acme" with model "Acme X1" returns "Acme X1",
        // while model "X1" returns "Acme X1" by joining the two.
        if (model.startsWith(manufacturer)) 
        {
            return model;
        } 
        else 
        {
            return manufacturer + " " + model;
        }
	}
	
	@UnityCallable
	public static String GetApiLevel() {
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	@UnityCallable
	public static String GetIncrementalVersion() {
		return Build.VERSION.INCREMENTAL;
	}

	@UnityCallable
	public static String GetAndroidId() 
	{
	    String androidId = Settings.Secure.getString(
	            UnityPlayer.currentActivity.getApplicationContext().getContentResolver(),
	            Settings.Secure.ANDROID_ID);
	    // A missing ID is returned as "" so callers never receive null.
	    return androidId == null ? "" : androidId;
	}
	
	@UnityCallable
	public static String GetMacAddress() 
	{		
	    WifiManager wm = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    // Returns "" when there is no Wi-Fi service or connection info; the address itself may
	    // still be null.
	    if(wm != null && wm.getConnectionInfo() != null)
	    {
	    	return wm.getConnectionInfo().getMacAddress();
	    }
	    
	    return "";
	}
	
	@UnityCallable
	public static String getGuestId() 
	{
	    // A null or empty MAC address, or the fixed placeholder that current platforms report,
	    // yields "".
	    String macAddress = GetMacAddress();
	    if("02:00:00:00:00:00".equals(macAddress))
	        macAddress = "";
	    // An empty or null address hashes to "", so devices without a usable MAC get an empty
	    // guest ID.
	    return getSHA1(macAddress);
	}
	
	private static String getSHA1(String text) 
	{
	    String result = "";
	    // Null or empty input, and any failure while hashing, return "".
	    if(text != null && !text.isEmpty())
	    {
	        try {
	            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
	            crypt.reset();
	            crypt.update(text.getBytes("UTF-8"));
	            // `BigInteger` treats the digest as signed, so a digest with the top bit set
	            // yields a leading "-", and leading zero digits are dropped, making the length
	            // vary.
	            result = new BigInteger(crypt.digest()).toString(16);
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	    }
	    return result;
	}

	@UnityCallable
	public static String GetBundleName() {
		return UnityPlayer.currentActivity.getApplicationContext().getPackageName();
	}
	
	@UnityCallable
	public static String GetVersionCode() {
		try {
			int code = UnityPlayer.currentActivity.getPackageManager()
					.getPackageInfo(GetBundleName(), 0).versionCode;
			return Integer.toString(code);
		} catch (Exception e) {
		}
		// Any failure, such as a missing package, returns "??" instead of a code.
		return "??";
	}
	
	@UnityCallable
	public static int GetScreenHeight() {
		Display display = UnityPlayer.currentActivity.getWindowManager()
				.getDefaultDisplay();
		int height;
		// From API 17, `getRealSize` gives the full display including system bars; older versions
		// fall back to metrics that can leave out decor areas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			display.getRealSize(size);
			height = size.y;
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			height = dm.heightPixels;
		}
		return height;
	}

	/**
	 * Same calculation as `GetScreenHeight`, but for the x axis.
	 */
	@UnityCallable
	public static int GetScreenWidth() {
		Display display = UnityPlayer.currentActivity.getWindowManager()
				.getDefaultDisplay();
		int width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			display.getRealSize(size);
			width = size.x;
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			width = dm.widthPixels;
		}
		return width;
	}

	@UnityCallable
	public static float GetXDPI() {
		DisplayMetrics dm = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Physical pixels per inch along the x axis, as reported by the display.
		return dm.xdpi;
	}

	@UnityCallable
	public static float GetYDPI() {
		DisplayMetrics dm = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		return dm.ydpi;
	}

	public final static String TAG = "DeviceInfo";
	
	private static String _receiverName;
	
	@UnityCallable
	public static void GetAdvertisingInfoAsync(String receiverName) {
		// Static, so a second call before the first task finishes redirects that earlier result to
		// the new receiver.
		_receiverName = receiverName;
		// The AsyncTask is created on the UI thread, so its `onPostExecute` runs there.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReceiveAdvertiserIdInBackground();
			}
		});
	}

	@UnityCallable
	public static boolean GetNotificationStatus()
	{
		// Check if notification allowed for app
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Before KitKat no check is made, and notifications count as allowed.
        if (SDK_INT >= Build.VERSION_CODES.KITKAT) 
        { 
    		AppOpsManager appOps = (AppOpsManager) UnityPlayer.currentActivity.getSystemService(Context.APP_OPS_SERVICE);
    		ApplicationInfo appInfo =  UnityPlayer.currentActivity.getApplicationInfo();
    		
    		// Getting package name
    		String pkg = UnityPlayer.currentActivity.getApplicationContext().getPackageName();
    		try 
    		{	    
    		    // Getting method checkOpNoThrow() from AppOpsManager
    		    Class<?> appOpsClass = AppOpsManager.class;
    		    // Looks up `checkOpNoThrow` and `OP_POST_NOTIFICATION` by reflection; any lookup
    		    // or call failure is swallowed and falls through to true.
    		    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);	    
    		    // Getting constant value of OP_POST_NOTIFICATION
    		    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");	    
    		    // For a static field, `Field.get` ignores its argument.
    		    int value = (Integer)opPostNotificationValue.get(Integer.class);	    		    
    		    // Allowed only when the app op mode equals `MODE_ALLOWED`; ignored, errored and
    		    // default modes all count as not allowed.
    		    return ((Integer)checkOpNoThrowMethod.invoke(appOps, value, appInfo.uid, pkg) == AppOpsManager.MODE_ALLOWED);
    		} catch (Exception e) { }
        }
        return true;
	}
	
	public static long getFreeSpaceMB(String path)
	{
		long result = 0L;
		try
		{
			StatFs stat = new StatFs(path);

			long availableBytes = 0L;
			
			// Below API 18 only the int getters exist; `availableBlocks` is a long there, so the
			// product is computed in long arithmetic.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				int blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				availableBytes = availableBlocks * blockSize;
			}
			else
			{
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				availableBytes = availableBlocks * blockSize;
				
			}
			// Integer division truncates: 1000 blocks of 4096 bytes is 4,096,000 bytes, which
			// gives 3 MB.
			result = availableBytes / 1024L / 1024L;
		} catch (IllegalArgumentException e)
		{
			// An unusable path leaves the result at 0 MB.
			Log.e("SplashScreen", e.toString());
		}
		
		return result;
	}

	private static void ReceiveAdvertiserIdInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String dto = null;

				Log.i(TAG, "Getting Advertising id");

				Context context = UnityPlayer.currentActivity
						.getApplicationContext();
				AdvertisingIdClient.Info adInfo;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				} catch (Exception e) {
					Crashlytics.logException(e);
					// On failure the task yields null, which `onPostExecute` sends as "".
					return null;
				}

				String id = adInfo.getId();
				boolean isLAT = adInfo.isLimitAdTrackingEnabled();

				Log.e(TAG, "Got Android Advertising Id" + id);
				try {

					JSONObject json = new JSONObject();
					// Produces, for example, `{"Id":"<id>","isLAT":"1"}`, with the
					// limit-ad-tracking flag sent as the string "1" or "0".
					json.put("Id", id.toString());
					json.put("isLAT", isLAT ? "1" : "0");

					dto = json.toString();
				} catch (JSONException e) {
					Log.e(TAG, "Error during return result");
					Crashlytics.logException(e);
				}

				return dto;

			}

			@Override
			protected void onPostExecute(String dto) {
				// With no receiver set the result is dropped; otherwise null is sent as an empty
				// string.
				if (_receiverName != null && !_receiverName.isEmpty()) {
					new UnityMessage(_receiverName,
							"OnAdvertisingInfoReceived").sendString(dto == null ? ""
							: dto);
				}
			}
		}.execute(null, null, null);
	}
	
	@UnityCallable 
	public static void RequestInstallInfo(String receiverName)
	{
		// Delegates to the install tracking receiver, which replies to the given receiver name.
		InstalTrackingReceiver.RequestInstallInfo(receiverName);
	}
}
