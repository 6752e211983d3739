/*
 * Hosts the game's native engine on Android. onCreate starts crash reporting and the support
 * tools, builds the Java helper objects, and hands them and the asset manager to native code
 * before setting full-screen mode. The helpers are handed over again in onRestart and withdrawn
 * with nulls in onStop, so native code holds them only while the activity is started. A static
 * weak reference to the running instance backs isRunning. Lifecycle callbacks report the app
 * state, store a notification flag that is false while resumed and true once paused or stopped,
 * and forward memory warnings to the crash log. Native code calls back in for alerts, Facebook
 * login, key-value storage and exiting to the home screen.
 */
package com.cymeza.totaldom;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.AppEventsLogger;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.tdreborn.R;

import java.io.File;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TotalDominationActivity extends Cocos2dxActivity
{
	static private final String TAG = "TotalDominationActivity";
	
	private TrackingManager mTrackingManager;
	private FacebookController mFacebookController;
	private DeviceManager mDeviceManager;
	private Extensions mExtensions;
	private PlayServicesController mPlayServicesController;
	private PushNotifications mPushNotifications;
	private SupportManager mSupportManager;
	private NativeAlert mNativeAlert;
	private PurchaseHelper mPurchaseHelper;
	
	/**
	 * Static so that isRunning works without an instance, and weak so that the activity can still
	 * be collected. It is set only by an onCreate that is not restoring state, and it is cleared
	 * in onDestroy.
	 */
	private static WeakReference<TotalDominationActivity> mThisActivity;
	/**
	 * Cached platform level that selects the system UI flags and is passed to DescriptionHelper
	 * for the memory text.
	 */
	private static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * Key of a boolean in the private preferences file named after this class. It is false between
	 * onResume and onPause, and true after onPause, onStop or onDestroy.
	 */
	public static final String SHOW_NOTIFICATION_TAG = "show_notification_tag";
	public static final String OPEN_FROM_KEY = "open_from_key";
	/**
	 * Preferences key read by TrackingManager.registerAdx, which stores the string "true" under it
	 * after the first registration.
	 */
	public static final String IS_UPDATE = "is_update";
	public static final int OPENED_FROM_NOTIFICATION = 1;
	
	static {
		// Loads the native library when the class is initialised, before any native method below
		// can be called.
		System.loadLibrary("geo");
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		System.loadLibrary("geo");
		
		super.onCreate(savedInstanceState);
		
		// When the activity is recreated from a saved state, restart from the
		// splash screen so that the application comes back in a consistent state.
		if (savedInstanceState != null)
		{
			Intent intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
			finish();
			return;
		}
		
		// Set only after the restored-state check, so an instance that finishes at once never
		// becomes the one isRunning reports.
		mThisActivity = new WeakReference<TotalDominationActivity>(this);
		
		final String CRITTERCISM_APP_ID = getString(R.string.CrittercismAppId);
		CrittercismConfig config = new CrittercismConfig();
		config.setVersionCodeToBeIncludedInVersionString(true);
		Crittercism.initialize(getApplicationContext(), CRITTERCISM_APP_ID, config);
		HelpshiftController.Init(getApplication(), this);
		Appirater.init(this);
		
		
		// Replaces the process-wide handler without chaining the previous one. An uncaught
		// exception on any thread is logged with a memory snapshot, the splash screen is requested
		// in a cleared new task, and the process exits with status 0.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
	            ActivityManager activityManager = (ActivityManager) TotalDominationActivity.this.getSystemService(ACTIVITY_SERVICE);
				String memoryInfo = "memoryInfo: [" + DescriptionHelper.getMemoryInfo(SDK_INT, activityManager) + "]";
	            Log.w(TAG, memoryInfo);
				Crittercism.leaveBreadcrumb(memoryInfo);
				Crittercism.logHandledException(ex);
				Intent intent = new Intent(TotalDominationActivity.this, SplashScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
				// with both, the splash screen starts at the root of an emptied task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
	            System.exit(0);
			}
		});
		
		// Without mounted external storage the internal cache directory stands in.
		File externalCache = getExternalCacheDir();
		String externalPath = (externalCache != null ? externalCache : getCacheDir()).getAbsoluteFile().getAbsolutePath();
		
		// The helpers are built before setupNativeManagers so that native code receives real
		// objects. TrackingManager starts its advertising-id lookup in its constructor.
		mDeviceManager = new DeviceManager(this);
		mExtensions = new Extensions(this);
		mFacebookController = new FacebookController(this);
		mTrackingManager = new TrackingManager(this);
		mSupportManager = new SupportManager(this);
		mPlayServicesController = new PlayServicesController(this);
		mPurchaseHelper = new PurchaseHelper(this, getPackageName());
		
		final String PUSH_SENDER_ID = getString(R.string.push_sender_id);
		mPushNotifications = new PushNotifications(PUSH_SENDER_ID, getApplicationContext());
		
		// The asset manager is handed over once here and is not withdrawn by
		// releaseNativeManagers.
		nativeSetAssetManager(this.getAssets());
		
		setupNativeManagers();
		
		// These calls come after setupNativeManagers, so native code already holds the helper
		// objects when it registers its components.
		nativeSetExternalStoragePath(externalPath);
		nativePreRegisterComponents();
		nativeRegisterGoogleAnalytics();
		nativeRegisterAdx();
		
		// The launch URI may be null; TrackingManager sends nothing for null or for a URI without
		// an ADXID parameter.
		mTrackingManager.trackDeepLink(getIntent().getData());
		
		// From KitKat on, a listener re-applies the full-screen flags whenever they are cleared.
		// Below KitKat the flags are only set here, and on every version onResume and focus
		// changes set them again.
		if(SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setupMainWindowDisplayMode();
		} else {
			setSystemUiVisibilityMode();
		}
		
		NotificationSender.ClearMessages(this);
		// Sends the launch intent down the same path as later intents, so a push message that
		// started the activity is logged too.
		onNewIntent(getIntent());
	}
	
	/**
	 * False before any fresh onCreate, after onDestroy has cleared the reference, or once the
	 * instance has been collected.
	 */
	public static boolean isRunning()
	{
		return ((mThisActivity != null) && (mThisActivity.get() != null));
	}
	
	/**
	 * Called from outside the UI thread, so the dialog is built there. The field keeps only the
	 * newest alert, which is the one hidePendingAlert dismisses.
	 */
	public void createNativeAlert(final long _nativePtr, final String _title, final String _text, final String _cancelButton, final String _acceptButton) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNativeAlert = new NativeAlert(TotalDominationActivity.this, _nativePtr, _title, _text, _cancelButton, _acceptButton);
			}
		});
	}
	
	/**
	 * Also posted to the UI thread, so it runs after any createNativeAlert posted earlier from the
	 * same thread. It does nothing when no alert is pending.
	 */
	public void hidePendingAlert() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mNativeAlert != null) {
					mNativeAlert.hide();
					mNativeAlert = null;
				}
			}
		});
	}
	
	public PlayServicesController getPlayServicesController()
	{
		return mPlayServicesController;
	}
	
	/**
	 * Only regaining focus re-applies the flags; losing focus leaves them unchanged.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setSystemUiVisibilityMode();
		}
	}
	
	/**
	 * Logs a memory snapshot and leaves it as a breadcrumb through TrackingManager.pushAssertLog.
	 * If no activity manager is returned, the logged string is empty.
	 */
	@Override public void onLowMemory() {
        String str = "";
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (actManager != null) {
            str += "memoryInfo: [" + DescriptionHelper.getMemoryInfo(SDK_INT, actManager) + "]";
        }
        
        Log.w(TAG, str);
		mTrackingManager.pushAssertLog(str);
        super.onLowMemory();
	}
	
	/**
	 * Same as onLowMemory, plus a text for the trim level. Both parts are skipped together when no
	 * activity manager is returned.
	 */
	@Override public void onTrimMemory(int level) {
		String str = "";
		
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (actManager != null) {
			str += "memoryInfo: [" + DescriptionHelper.getMemoryInfo(SDK_INT, actManager) + "]";
			str += " | level: " + DescriptionHelper.getLevelDesc(level, SDK_INT);
		}
		
		Log.w(TAG, str);
		mTrackingManager.pushAssertLog(str);
		super.onTrimMemory(level);
	}
	
	/**
	 * The state reads Active here, Inactive after onPause and Background after onStop.
	 */
	@Override protected void onResume()
	{
		super.onResume();
		
		setSystemUiVisibilityMode();
		
		NotificationSender.ClearMessages(this);
		mDeviceManager.setApplicationState("Active");
		AppEventsLogger.activateApp(this);
		WriteNotificationPreferences(false);
		nativeAdxAppOpen();
	}
	
	/**
	 * Hands back the helpers that onStop withdrew. It runs before super so that they are set again
	 * before onStart and onResume run.
	 */
	@Override protected void onRestart()
	{
		setupNativeManagers();
		super.onRestart();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		
		mDeviceManager .setApplicationState("Inactive");
		AppEventsLogger.deactivateApp(this);
		WriteNotificationPreferences(true);
	}
	
	/**
	 * Helpers are withdrawn before super.onStop, so native code holds nulls until onRestart sets
	 * them again.
	 */
	@Override protected void onStop()
	{	
		releaseNativeManagers();
		mDeviceManager.setApplicationState("Background");
		WriteNotificationPreferences(true);

		super.onStop();
	}
	
	/**
	 * The purchase helper is disposed of once and nulled. Clearing the shared weak reference makes
	 * isRunning return false from here on.
	 */
	@Override protected void onDestroy()
	{
		if (mPurchaseHelper != null)
		{
			mPurchaseHelper.Destroy();
			mPurchaseHelper = null;
		}
		
		if (isRunning())
		{
			WriteNotificationPreferences(true);
		}
		
		if (mThisActivity != null)
		{
			mThisActivity.clear();
		}
		
		super.onDestroy();
	}
	
	/**
	 * super is not called, so the system does not finish the activity; native code decides what
	 * the back key does.
	 */
	@Override public void onBackPressed()
	{
		nativeOnBackButtonPressed();
	}

	/**
	 * Thin forwarders from native code to FacebookController; the Facebook login result comes back
	 * through onActivityResult.
	 */
	public void facebookLogin()
	{	
		mFacebookController.openSession();
	}

	public void facebookLogout(boolean withEndGameSession)
	{
		mFacebookController.closeSession(withEndGameSession);
	}
	
	public boolean isValidSession()
	{
		return mFacebookController.IsValidSession();	
	}

	/**
	 * releaseNativeManagers clears the same set with nulls, so a helper added here also needs a
	 * matching null there.
	 */
	private void setupNativeManagers()
	{
		nativeSetActivity(this);
		nativeSetDeviceManager(mDeviceManager);
		nativeSetExtensions(mExtensions);
		nativeSetTrackingManager(mTrackingManager);
		nativeSetSupportManager(mSupportManager);
		nativeSetPlayServicesController(mPlayServicesController);
		nativeSetPushNotifications(mPushNotifications);
		nativeSetPurchaseHelper(mPurchaseHelper);
	}
	
	private void releaseNativeManagers()
	{
		nativeSetActivity(null);
		nativeSetDeviceManager(null);
		nativeSetExtensions(null);
		nativeSetTrackingManager(null);
		nativeSetSupportManager(null);
		nativeSetPlayServicesController(null);
		nativeSetPushNotifications(null);
		nativeSetPurchaseHelper(null);
	}
	
	/**
	 * Dispatches by request code; RC_SIGN_IN comes from PlayServicesController. Only a purchase
	 * result that ProcessActivityResult returns false for is passed to super; every other code,
	 * the Facebook and sign-in results included, stops here.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		Log.w(TAG, "onActivityResult was called");
		
		switch (_requestCode)
		{
		case 64206: // Facebook login
			if (mFacebookController != null) mFacebookController.onActivityResult(_requestCode, _resultCode, _data);
			break;
		case PlayServicesController.RC_SIGN_IN:
			if (mPlayServicesController != null) mPlayServicesController.onSignInComplete(_resultCode);
			break;
		case 10001: // purchase flow
			if (!mPurchaseHelper.ProcessActivityResult(_requestCode, _resultCode, _data))
			{
				super.onActivityResult(_requestCode, _resultCode, _data);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only logs the message extra of a push intent. setIntent is not called, so getIntent still
	 * returns the launch intent afterwards.
	 */
	@Override public void onNewIntent(Intent intent)
	{
	    Bundle extras = intent.getExtras();

	    if(extras != null && extras.containsKey("message"))
	    {
	        String message = extras.getString("message");
        	Log.w(TAG, "onNewIntent FROM PUSH message= " + message);
	    }
	}
	
	/**
	 * Registers the listener only; setSystemUiVisibilityMode sets the flags. Whenever the
	 * fullscreen bit is found cleared, as when the user reveals the bars, the flags are set again.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupMainWindowDisplayMode() 
	{
		final View view = getWindow().getDecorView();
		
		if (view != null) 
		{
			view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						setSystemUiVisibilityMode();
					}
				}
			});
		}
	}
	
	/**
	 * Flags add up by API level. Below Jelly Bean only low profile is set; Jelly Bean adds
	 * fullscreen and stable layout; KitKat adds hidden navigation and sticky immersive mode, six
	 * flags in all.
	 */
	private void setSystemUiVisibilityMode() 
	{
		View view = getWindow().getDecorView();
		if (view != null) 
		{
			Log.v(TAG,"updateSystemUI with SDK=" + SDK_INT);
			int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			
			if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			{
				visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			}
			
			if(SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{
				visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		    view.setSystemUiVisibility(visibility);
		}
	}
	
	/**
	 * Reads the same private preferences file as the notification flag and IS_UPDATE. A missing
	 * key yields an empty string, not null.
	 */
	public String getValueFromKeychain(String _key) 
	{
		SharedPreferences prefs = this.getSharedPreferences(TotalDominationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		return prefs.getString(_key, "");
	}
	
	/**
	 * apply writes to disk in the background, but getValueFromKeychain in this process sees the
	 * new value at once.
	 */
	public void setValueForKey(String _key, String value) 
	{
		SharedPreferences prefs = this.getSharedPreferences(TotalDominationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(_key, value);
		editor.apply();
	}
	
	private void WriteNotificationPreferences(boolean allow)
	{
		SharedPreferences prefs = this.getSharedPreferences(TotalDominationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHOW_NOTIFICATION_TAG, allow);

		editor.apply();
	}
	
	/**
	 * Sends the user to the home screen instead of finishing, so the activity and its task stay in
	 * the background.
	 */
	public void exitApp()
	{
	    Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(startMain);
	}
	
	/**
	 * Native entry points in the library loaded above. The setters get objects from
	 * setupNativeManagers and nulls from releaseNativeManagers.
	 */
	private static native void nativeSetActivity(TotalDominationActivity instance);
	private static native void nativeSetAssetManager(AssetManager assetManager);
	private static native void nativeSetDeviceManager(DeviceManager deviceManager);
	private static native void nativeSetExtensions(Extensions extensions);
	private static native void nativeSetTrackingManager(TrackingManager trackingManager);
	private static native void nativeSetExternalStoragePath(String path);
	private static native void nativeSetPlayServicesController(PlayServicesController playServicesController);
	private static native void nativeSetPushNotifications(PushNotifications pushNotifications);
	private static native void nativeSetSupportManager(SupportManager supportManager);
	private static native void nativeSetPurchaseHelper(PurchaseHelper purchaseHelper);
	private static native void nativePreRegisterComponents();
	private static native void nativeRegisterGoogleAnalytics();
	private static native void nativeRegisterAdx();
	private static native void nativeAdxAppOpen();
	private static native void nativeOnBackButtonPressed();
	/**
	 * Public, unlike the others, so code outside this class can report Play Services connection
	 * changes.
	 */
	public static native void nativePlayServicesConnected();
	public static native void nativePlayServicesDisconnected();
}
