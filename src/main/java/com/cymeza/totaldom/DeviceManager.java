/*
 * Gathers device identifiers and environment strings (language, OS release, maker and model) and
 * holds an app state label that the caller sets. The Context is kept only through a weak
 * reference, so once that Context is collected the identifier methods return empty strings instead
 * of failing.
 */
package com.cymeza.totaldom;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class DeviceManager {
    /**
     * Held weakly so this object does not keep the Context alive. The identifier methods check
     * get() for null before using it.
     */
    private WeakReference<Context> mContext;

	public final static String APP_STATE_ACTIVE = "Active";
	public final static String APP_STATE_INACTIVE = "Inactive";
	public final static String APP_STATE_BACKGROUND = "Background";
	public final static String APP_STATE_UNKNOWN = "Unknown";
	
	private String mApplicationState = "";

	public DeviceManager(Context context){
        mContext = new WeakReference<Context>(context);
        // State starts as Unknown until setApplicationState is called, and the value passed there
        // is not checked against the APP_STATE_* constants.
        mApplicationState = APP_STATE_UNKNOWN;
    }
    public void setApplicationState(String value) { mApplicationState = value; }
	
	
	private String getSHA1(String str)
	{
		if (str == null) 
		{
			return "";
		}
	    
	    // Starts empty, so a failure while hashing leaves the method returning an empty string.
	    String sha1 = "";
	    try 
	    {
	         MessageDigest crypt = MessageDigest.getInstance("SHA-1");
	         crypt.reset();
	         crypt.update(str.getBytes("UTF-8"));
	         sha1 = new BigInteger(crypt.digest()).toString(16);
	    }
	    catch(NoSuchAlgorithmException e) 
	    {
	    	e.printStackTrace();
	    }
	    catch(UnsupportedEncodingException e) 
	    {
	    	e.printStackTrace();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	            
	    return sha1;
	}
	
	public String getDeviceId()
	{
        if( mContext.get() == null)
        {
        	return "";
        }

		WifiManager wm = (WifiManager) mContext.get().getSystemService(Context.WIFI_SERVICE);
    	
    	// Without a Wi-Fi service or connection info there is no MAC to hash, so an empty string
    	// is returned.
    	if (wm == null || wm.getConnectionInfo() == null)
    	{
    		return "";
    	}

    	// Only the SHA-1 of the MAC is returned, never the raw address. The fixed placeholder that
    	// current platforms report is no device's address.
    	String macAddress = wm.getConnectionInfo().getMacAddress();
        if(macAddress != null && !macAddress.equals("02:00:00:00:00:00"))
        {
    	    return getSHA1(macAddress);
        }

	    return "";
	}
	
	public String getUUID()
    {
        if( mContext.get() == null)
        {
            Log.w("DeviceManager", "getUUID failed! No app context exists.");
            return "";
        }

        final TelephonyManager tm = (TelephonyManager) mContext.get().getSystemService(Context.TELEPHONY_SERVICE);
        
        final String tmDevice, tmSerial, androidId;
        
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below still work when a value is missing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(mContext.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // The Android ID hash fills the high 64 bits. The device ID hash goes into bits 32–63 of
        // the low half, with the SIM serial hash in bits 0–31.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        // The & 0xffffffffL mask on the previous line stops a negative SIM hash from
        // sign-extending into the upper 32 bits, where it would overwrite the device hash.
        return deviceUuid.toString();
    }
	
	public String getLanguage()
	{
		Locale locale = Locale.getDefault();
		// Returns only the language code of the default locale, such as "en", with no country
		// part.
		return locale.getLanguage();
	}

	public String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public String getApplicationState()
	{
		return mApplicationState;
	}
	
	public String getDeviceType()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
