/*
 * Wraps the app Context to report the package name and version, launch browser and store intents,
 * copy text to the clipboard, and read deployment settings from string resources. The Context is
 * cast to Activity to launch intents, so those methods need an Activity.
 */
package com.cymeza.totaldom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cymeza.tdreborn.R;

public class Extensions {
	private Context mContext;
	private String mBuildVersion;
	private String mGameVersion;	// can to show in app version
	private String mClientId;		// package name
	
	public Extensions(Context context) {
		mContext = context;
		mGameVersion = "I really dont know what must be there";
		
		// If the package lookup fails, the game version keeps its placeholder text and the client
		// id stays null.
		try {
			String packageName = mContext.getPackageName();
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(packageName, 0);
			
			mGameVersion = pi.versionName;
			mClientId = packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void openURLInBrowser(String url) {
		// An empty URL is ignored and no activity is started.
		if(url.length() == 0) return;
		Intent launchBrowser = new Intent ("android.intent.action.VIEW", Uri.parse(url));	
		Activity activity = (Activity)mContext;
		activity.startActivity(launchBrowser);
		} 

	public void showAppStorePage(String address)
    {
        Activity activity = (Activity)mContext;

        String appPackageName = mContext.getPackageName();
        // The market: URI needs a store app to handle it. When none does, the same page opens as a
        // web URL instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        
    }
	
	public void copyToClipboard(String data) 
	{
		ClipboardManager clipboard = (ClipboardManager) 
				mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
		// The first argument is only the clip's label. The data argument is the text that is
		// copied.
		ClipData clip = ClipData.newPlainText("DT Clipboard", data); 
		clipboard.setPrimaryClip(clip); 
    }
	
	public String getBuildVersion() {
		return mBuildVersion;
	}

	public String getGameVersion() {
		return mGameVersion;
	}
	
	public String getClientId() {
		return mClientId;
	}
	
	public String getCachesPath()
	{
		return "";
	}
	
	public String getForumKey() {
		// These getters read string resources on every call, so they follow the active resource
		// configuration.
		return mContext.getString(R.string.ForumKey);
	}
	
	public String getStoreLink() {
		return mContext.getString(R.string.StoreLink);
	}
	
	public int getDefaultAuthServer(){
		String authIndex = mContext.getString(R.string.AIdx);
		// The resource must hold a plain integer string, otherwise parseInt throws
		// NumberFormatException. The same holds for getDefaultContentServer and getAppTargetId.
		return Integer.parseInt(authIndex);
	}
	
	public int getDefaultContentServer(){
		String contentIndex = mContext.getString(R.string.CIdx);
		return Integer.parseInt(contentIndex);
	}
	
	public String getApplicationId() {
		return mContext.getString(R.string.ApplicationId);
	}
	
	public String getBundleIdentifier() {
		return mContext.getString(R.string.BundleIdentifier);
	}
	
	public String getFacebookForumLink() {
		return mContext.getString(R.string.FacebookForumLink);
	}
    
	public String getAdxId() {
		return mContext.getString(R.string.ADXId);
	}
	
	public String getAdxClientId() {
		return mContext.getString(R.string.ADXClientId);
	}
	
	public String getAdxUrlScheme() {
		return mContext.getString(R.string.ADXUrlScheme);
	}
	
	public int getAppTargetId(){
		return Integer.parseInt(mContext.getString(R.string.AppTargetId));
	}
}
