package com.cymeza.totaldom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeza.tdreborn.R;

/* Class to control "rate app" dialog 
 * NOTE: init() method must be called first.
 */
public class Appirater {
	
	/**
	 * Set by init(). Until then significantEvent() does nothing, and getPreferences() cannot be
	 * called because it reads this field without a null check.
	 */
	private static Context mContext;
	
	
	private final static String TAG = "Appirater";
	private final static String PREF_TAG = ".appirater";
	private final static String PREF_RATE_CLICKED = "rateclicked";
	private final static String PREF_APP_VERSION_CODE = "versioncode";
	private final static String PREF_EVENT_COUNT = "event_count";
	private final static String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
	private final static String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
	private final static String PREF_DONT_SHOW = "dontshow";
	
	
	public static void init(Context context){
		mContext=context;
	}
	
	/* Method to get current system and determine when is the better time to display "RATE APP" dialog */	
	public static void ckeckAppRate(final Context context){
		
		// In test mode every call shows the dialog and skips all counters and opt-out flags.
		boolean testMode = context.getResources().getBoolean(R.bool.appirator_test_mode);
		
		if( !testMode )
		{
			// Either flag stops all further prompts. Missing keys read as 0, so a fresh install
			// passes this check.
			if(getPreferences(PREF_DONT_SHOW) > 0 || getPreferences(PREF_RATE_CLICKED) > 0){
				return;
			}
			
			
			long current_event_count = getPreferences(PREF_EVENT_COUNT);
			final long date_firstlaunch = getPreferences(PREF_DATE_FIRST_LAUNCHED);
			final long date_reminder_pressed = getPreferences(PREF_DATE_REMINDER_PRESSED);
			final long event_days_until_prompt = context.getResources().getInteger(R.integer.appirator_days_before_reminding);
			int current_version_code = 0;
			// 86,400,000 ms. With 3 days configured, the wait is 259,200,000 ms.
			final long day_in_ms = 24*60*60*1000;
			final long event_days_until_prompt_in_ms = event_days_until_prompt*day_in_ms; 
			
			try{
				final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				current_version_code = pInfo.versionCode;
				
				// a new app version starts counting events from scratch
				int stored_version_code = getPreferences(PREF_APP_VERSION_CODE).intValue();
				// A missing stored code reads as 0, so the first check after install also resets
				// the count.
				if(stored_version_code!=current_version_code){
					current_event_count = 0L;
					addPreferences(PREF_EVENT_COUNT, current_event_count);
				}
				addPreferences(PREF_APP_VERSION_CODE, (long) current_version_code);
				
			}catch(Exception e){
				// version info unavailable, keep stored values
			}
			
			/* check condition, when we must show dialog */
			if(current_event_count >= context.getResources().getInteger(R.integer.appirator_events_until_prompt) 
					&& (System.currentTimeMillis() >= (event_days_until_prompt_in_ms + date_reminder_pressed))
				){
				
				try{
					// The dialog is created on a new thread that has its own Looper. Looper.loop()
					// blocks that thread until the dismissed dialog quits the looper.
					new Thread() {
				        public void run() {
				        	Looper.prepare();
				        	showRateDialog(context).setOnDismissListener(new DialogInterface.OnDismissListener() {
				        		@Override
				        		public void onDismiss(DialogInterface dialog) {
				        			Looper.myLooper().quit();
				        		}
				        	});
				        	
				            Looper.loop();
				        }
				    }.start();
				}catch(Exception e){
					Log.e(TAG,"Appirater: "+e.toString());
				}
	
			}
			
		}else
		{
			/* Test mode display rate dialog */
			showRateDialog(context);
		}
		
				  
	}
    
	/* Method to set new significant event, needed for Appirater to check if is it better to show dialog */
	public static void significantEvent(){
		// Without init() the event is dropped rather than counted.
		if(mContext!=null){
			long event_count = getPreferences(PREF_EVENT_COUNT);
			Log.i(TAG,"Appirater significantEvent() count - "+event_count);
			// The count is stored before the check, so ckeckAppRate() reads the incremented value.
			addPreferences(PREF_EVENT_COUNT,event_count+1);
			ckeckAppRate(mContext);
		}
	}
	
	/* Method to open the app store page */
	private static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Appirater: " + e.toString());
            return;
        }
        // This is recorded after startActivity(), so if no store app handles the intent, the flag
        // stays unset.
        addPreferences(PREF_RATE_CLICKED,1L);
	}
	
	/* Method to display multiple buttons dialog */
	@SuppressLint("NewApi")
	private static Dialog showRateDialog(final Context context) {
		String appName = context.getString(R.string.app_name);
		
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		LinearLayout rateView = (LinearLayout)inflater.inflate(R.layout.appirater, null);
	 	
        TextView tv = (TextView)rateView.findViewById(R.id.appirate_message);
        TextView tv_title = (TextView)rateView.findViewById(R.id.appirate_title);
        tv.setText(String.format(context.getString(R.string.rate_message), appName));
        tv_title.setText(String.format(context.getString(R.string.rate_title), appName));
	 	
	 	// Rate now button
        Button rateButton = (Button) rateView.findViewById(R.id.appirate_rate);
        rateButton.setText(String.format(context.getString(R.string.rate), appName));
        rateButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		rateApp(context);
                dialog.dismiss();
            }
        });
        
        // remind me later button
        Button rateLaterButton = (Button) rateView.findViewById(R.id.appirate_rateLater);
        rateLaterButton.setText(context.getString(R.string.rate_later));
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                // Stores the press time. The next prompt waits the configured number of days from
                // this moment.
                addPreferences(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                dialog.dismiss();
            }
        });

        // cancel button
        Button cancelButton = (Button) rateView.findViewById(R.id.appirate_cancel);
        cancelButton.setText(context.getString(R.string.rate_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                // Permanent opt-out, checked first in ckeckAppRate().
                addPreferences(PREF_DONT_SHOW, 1L);
                dialog.dismiss();
            }
        });

		dialog.setContentView(rateView);
		dialog.show();
		return dialog;
	}
	
	/* Method for saving settings to preference file eg. rating clicked, or dont show anymore */
	private static void addPreferences(String pref, Long value) {
		if(mContext!=null){
			// The file name is the package name plus ".appirater".
			final SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName()+PREF_TAG, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(pref, value);
			editor.apply();		
		}
	}
	
	/* Method for getting saved setting from preference file eg. rating clicked, or dont show anymore */
	private static Long getPreferences(String pref) {
		final SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName()+PREF_TAG, Context.MODE_PRIVATE);
		// Absent keys read as 0, which every check treats as unset.
		return prefs.getLong(pref, 0L);
	}
}
