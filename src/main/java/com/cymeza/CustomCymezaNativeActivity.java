/*
 * Hosts the Unity player in an activity that keeps the screen in immersive mode, relays lifecycle
 * and launch events to app-wide helpers, and exposes device actions to Unity. System UI flags are
 * reapplied on create, resume, focus gain and outside visibility changes; `mUIFlags` holds the
 * last set so the change listener can tell its own updates apart. Each pause writes true and each
 * resume writes false to a private "show notification" preference. Activity results pass through
 * the purchase, games and support helpers in turn. Permission results go to callbacks kept in a
 * static map by request code. The data URI of the current intent is forwarded to a Unity receiver
 * set through `setUrlReceiver`.
 */
package com.cymeza;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.appsee.Appsee;
import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.NotificationTrackingHelper;
import com.cymeza.social.GooglePlayGamesService;
import com.cymeza.social.KayakoHelper;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;

public class CustomCymezaNativeActivity extends UnityPlayerNativeActivity
{
	private static final String LOG_TAG = "UnityCymezaActivity";
	private static final int PermissionsRequestCode = 60301;
	/**
	 * Static, so a receiver set before this activity exists, or by another instance, stays in
	 * force; `ProcessingUri` reads it on every resume.
	 */
	private static String UrlReceiverName;
	private static String UrlReceiverMethodName;
	private SoftKeyboardHelper mKeyboardHelper;
	
	// System UI flags last applied by updateSystemUI()
	private int mUIFlags = 0;
	private View mDecorView;
	/**
	 * Megabytes, compared with the value from `DeviceInfo.getFreeSpaceMB`.
	 */
	private static long MIN_FREE_DISK_SPACE = 200L;
	
    public static final String SHOW_NOTIFICATION_KEY = "show_notification_tag";
    public static boolean HasNewNotification = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be captured before `updateSystemUI`, which does nothing while `mDecorView` is null.
		mDecorView = getWindow().getDecorView();
		updateSystemUI();

		NotificationTrackingHelper.OnOpenFromIntent();
		
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // On API 14 and 15 no listener is installed, so flags there are only reapplied from
        // `onResume` and `onWindowFocusChanged`.
        if (SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH && SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
        	mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() 
    		{
    		    @Override
    		    public void onSystemUiVisibilityChange(int visibility) 
    		    {
    		    	// A value of 0 and a value equal to the flags just applied are both ignored,
    		    	// so only a different non-zero state triggers a reapply.
    		    	if ((visibility != 0) && (visibility != mUIFlags))
    		    	{
    		    		// System UI visibility was changed from outside; reapply our flags.
    		    		mDecorView.setOnSystemUiVisibilityChangeListener(null);
    		    		// The listener is detached around the call so that the flag change made
    		    		// here does not re-enter this callback.
    		    		updateSystemUI();
    		    		mDecorView.setOnSystemUiVisibilityChangeListener(this);
    		    	}
    		    }
    		});			
		}
		NotificationSender.ClearMessages(this);
		
		
		CustomApplication.activityCreated();
		mKeyboardHelper = new SoftKeyboardHelper(this);
		
		// Null when shared storage is not available, in which case the disk check is skipped.
		File extCache = getExternalCacheDir();
		if (extCache != null)
		{
			File absFile = extCache.getAbsoluteFile();
			long freeDiskSpaceMb = DeviceInfo.getFreeSpaceMB(absFile.getAbsolutePath());
			
			// For example 150 MB free is below 200 and shows the blocking dialog; `getFreeSpaceMB`
			// returns 0 on a bad path, which also shows it.
			if (freeDiskSpaceMb < MIN_FREE_DISK_SPACE )
			{
				showErrorAlert("There is not enaugh free disk space. \n"+
					MIN_FREE_DISK_SPACE + "MB of free disk spase is required in SD card. Clean disk space and run the game again \n"+
					"Available disk space: " + freeDiskSpaceMb + "MB");	
			}
		}
		
		// Runs even when the disk dialog is shown, because `show()` does not block.
		tryInitAppsee();	
	}

	@Override
	protected void onNewIntent(Intent i)
	{
		super.onNewIntent(i);

		if (i != null)
		{
			// Launch tracking runs again because a running activity receives a new launch here
			// instead of in `onCreate`.
			NotificationTrackingHelper.OnOpenFromIntent();

			// update the activity intent to link with reason for launch
			setIntent(i);
		}
	}
	
	@Override
	protected void onPause()
	{
		// The soft keyboard is closed before the Unity player pauses.
		if (mKeyboardHelper != null) mKeyboardHelper.Close();
		super.onPause();
		CustomApplication.activityPaused();
		// The stored flag is true only while the activity is paused.
		writeNotificationPreferences(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		CustomApplication.activityResumed();
		// `getIntent` returns the intent stored by `onNewIntent` when there was one, so both the
		// launch reason and the URI come from the latest launch.
		NotificationTrackingHelper.SetLaunchReason(getIntent());
		writeNotificationPreferences(false);
		NotificationSender.ClearMessages(this);
		Intent intent = getIntent();
		ProcessingUri(intent);
		
		updateSystemUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("UnityActivity", "requestCode: " + requestCode + " resultCode:" + resultCode + " Intent:" + data);
		// Each helper returns true when it handled the result, which stops the chain; only a
		// result no helper claims reaches the base class.
		if (!PurchaseHelper.ProcessActivityResult(requestCode, resultCode, data))
			if (!GooglePlayGamesService.processActivityResult(requestCode, resultCode, data))
				if (!KayakoHelper.kayakoProcessResult(requestCode, resultCode, data))
					super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Purchase helper state is released after the Unity player has been torn down.
		PurchaseHelper.Destroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus)
	        updateSystemUI();
	}
	
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String permissions[], int[] grantResult)
	{
		// Indexes both arrays together, assuming the results line up with the permissions.
		for(int i = 0; i < permissions.length; i++)
			Log.i(LOG_TAG, permissions[i] + " permission status: " + grantResult[i]);
		
		if (PermissionsCallback == null || PermissionsCallback.size() == 0){
			Log.i(LOG_TAG, "Callbacks array is null or empty");
			return;
		}
		
		// Looks up the callback registered under the request code; it is not removed after the
		// call, so it fires again for a later result with the same code.
		RequestPermissionCallback callback = PermissionsCallback.get(permsRequestCode);
		if (callback != null) callback.Call(permissions, grantResult);
		else Log.w(LOG_TAG, "Callback id not found");
	}


	/**
	 * Does nothing for intents without data; the URI string goes to Unity only when a non-empty
	 * receiver object name has been set.
	 */
	private void ProcessingUri(Intent intent)
	{
		Uri uri = intent.getData();
		if(uri != null)
		{
			String url = uri.toString();
			
			Log.v(LOG_TAG, "CustomCymezaActivity.onResume url= " + url);
			
			if (UrlReceiverName != null && !UrlReceiverName.isEmpty()) 
				new UnityMessage(UrlReceiverName, UrlReceiverMethodName).sendString(url);
		}
	}
	

	private void writeNotificationPreferences(boolean allow)
	{
		// The preference file is named after the class's simple name; `apply()` commits to disk
		// asynchronously.
		SharedPreferences save = getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(),MODE_PRIVATE);
		SharedPreferences.Editor editor = save.edit();
		editor.putBoolean(SHOW_NOTIFICATION_KEY, allow);
		editor.apply();
	}
	
	public void updateSystemUI()
	{
		if(mDecorView != null)
		{
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
	        // Below API 14 the system UI is left untouched and `mUIFlags` stays unchanged.
	        if (SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	        {
	            // Set the IMMERSIVE flag.                
				// Set the content to appear under the system bars so that the content
			    // doesn't resize when the system bars hide and show.
	            
				mUIFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	        	// For example, on API 16 this gives LOW_PROFILE, FULLSCREEN, LAYOUT_FULLSCREEN and
	        	// LAYOUT_STABLE; KitKat and later also add the navigation and sticky immersive
	        	// flags below.
	        	if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        	{
	        		mUIFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN
	                     | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                     | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;	                
	        	}
	        	
	        	if (SDK_INT >= Build.VERSION_CODES.KITKAT)
	        	{
	        		mUIFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	            		 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	            		 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        	}
	        	
	        	// `mUIFlags` keeps the value applied here for the visibility listener to compare
	        	// against.
	        	mDecorView.setSystemUiVisibility(mUIFlags);
	        	
	        }
		}
	}
	
	@UnityCallable
	public static void setUrlReceiver(String objectName, String methodName) 
	{
		Log.v(LOG_TAG, "CustomCymezaActivity: SetReceiver [ObjectName=" + objectName + "] [MethodName=" + methodName + "]");
		// Takes effect on the next `onResume` that carries a data URI.
		UrlReceiverName = objectName;
		UrlReceiverMethodName = methodName;
	}
	
	@UnityCallable
	public SoftKeyboardHelper GetKeyboardHelper()
	{
		// Normally already created in `onCreate`; this only builds one when called before that.
		if (mKeyboardHelper == null)
		{
			mKeyboardHelper = new SoftKeyboardHelper(this);
		}
		
		return mKeyboardHelper;
	}
	
	@UnityCallable()
	public void CopyReferalLink(final String link, final String successfulDoneMessage) 
	{
		// Posted to the UI thread because the clipboard and the toast are touched from a caller
		// that may run on another thread.
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Referal_link", link);
				clipboard.setPrimaryClip(clip);
				Context ctx = getApplicationContext();
	    		Toast toast = Toast.makeText(ctx, successfulDoneMessage, Toast.LENGTH_SHORT);
	    		toast.show();
			}
		});
	    
	}
	
	@UnityCallable()
	public void OpenSMSClient(String message)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		// An `sms:` URI with no number opens the messaging app with only the body filled in, and
		// the user picks the recipient.
		sendIntent.setData(Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message);
		sendIntent.putExtra("exit_on_sent", true);
		startActivity(sendIntent);
	}
	
	@UnityCallable()
	public void OpenMailClient(String subject, String message)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Subject and body are percent-encoded so that spaces, `&` or `=` in them cannot break the
		// query; no recipient is set.
		Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message));
		i.setData(data);
		startActivity(i); 
	}
	
	@UnityCallable()
	public long GetCurrentTimeAtMillis()
	{
		Time now = new Time();
		now.setToNow();
		// Returns milliseconds since the epoch for the current moment.
		return now.toMillis(false);
	}
	
	private void showErrorAlert(String message)
	{
	   // Not cancelable, so the Ok button is the only way out: it opens the home screen in a new
	   // task and finishes this activity.
	   AlertDialog errorDialog = new AlertDialog.Builder(this).create();
	   errorDialog.setMessage(message);
	   errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Exit button
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				finish();
			}
		});
	   errorDialog.setCancelable(false);
	   errorDialog.show();
	}
	
	// ------------------------------------
	// Permissions
	// ------------------------------------
	private static final String[] CriticalPermissions = 
		{
			"android.permission.WRITE_EXTERNAL_STORAGE"
		};
	
	private static final String[] DangerousPermissions = 
		{
			"android.permission.GET_ACCOUNTS"
		};
	
	/**
	 * Static registry shared by all instances, filled by `addPermissionRequestCallback` and read
	 * in `onRequestPermissionsResult`.
	 */
	private static final SparseArray<RequestPermissionCallback> PermissionsCallback = new SparseArray<>();
	public static void addPermissionRequestCallback(int id, RequestPermissionCallback callback)
	{
		// A duplicate id is logged and ignored, so the first registered callback for an id stays.
		if (PermissionsCallback.indexOfKey(id) >= 0)
		{
			Log.e(LOG_TAG, "Key already exists");
		}
		else 
			PermissionsCallback.append(id, callback);
	}
	
	public static boolean canShowPermissions()
	{	
		// Runtime permission prompts exist from API 23 onward.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean GrantedAll(int[] grantResult) {
		// An empty array returns true, since no entry fails the check.
		for (int i = 0; i < grantResult.length; i++) {
			if(grantResult[i] != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
	
	private void tryInitAppsee()
	{
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Reads an application meta-data string from the manifest; if it is absent, nothing is
			// started, and any exception is logged without stopping `onCreate`.
			String myApiKey = ai.metaData.getString("com.cymeza.appseeAppId");
			if (myApiKey != null && !myApiKey.isEmpty())
			{
			    Appsee.start(myApiKey);
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
		}
	}
}
