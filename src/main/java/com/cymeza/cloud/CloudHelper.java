/*
 * Stores Unity key/value settings in one private SharedPreferences file, the same file
 * UnityBackupAgent backs up. Reads go straight to the file. SetString, SetFloat, SetInt and
 * DeleteKey only stage changes on one shared editor, so nothing is written or visible to the
 * getters until Save commits it and asks for a backup. Initialization must run first, because
 * every other method needs the stored context.
 */
package com.cymeza.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymeza.unity.UnityCallable;

public final class CloudHelper {

    private static final String LOG_TAG = "UnityCymezaCloud";
    public static final String CLOUD_PREF_KEY = "com.cymeza.tdreborn.globalsettings";

    private static Context _appContext;
    private static SharedPreferences.Editor _editor;

    @UnityCallable
    public static void Initialization(Context ctx) {
        _appContext = ctx;
    }

    @UnityCallable
    public static boolean IsExist(String key) {
        Log.v(LOG_TAG, "isExist: " + key);
        SharedPreferences pref = GetPreferences();
        return pref.contains(key);
    }

    @UnityCallable
    public static String GetString(String key) {
        Log.v(LOG_TAG, "GetString: " + key);
        SharedPreferences pref = GetPreferences();
        // A missing key reads as "" here and as 0 from GetFloat and GetInt, so IsExist is the way
        // to tell a stored zero from an absent key.
        return pref.getString(key, "");
    }

    @UnityCallable
    public static float GetFloat(String key) {
        Log.v(LOG_TAG, "GetFloat: " + key);
        SharedPreferences pref = GetPreferences();
        return pref.getFloat(key, 0);
    }

    @UnityCallable
    public static int GetInt(String key) {
        Log.v(LOG_TAG, "GetInt: " + key);
        SharedPreferences pref = GetPreferences();
        return pref.getInt(key, 0);
    }

    @UnityCallable
    public static void SetString(String key, String value) {
        Log.v(LOG_TAG, "SetString: " + key + " value: " + value);

		GetEditor().putString(key, value);
    }

    @UnityCallable
    public static void SetFloat(String key, float value) {
        Log.v(LOG_TAG, "SetFloat: " + key + " value: " + value);
        
        GetEditor().putFloat(key, value);
    }

    @UnityCallable
    public static void SetInt(String key, int value) {
        Log.v(LOG_TAG, "SetInt: " + key + " value: " + value);            

        GetEditor().putInt(key, value);
    }

    @UnityCallable
    public static void DeleteAll() {
        Log.v(LOG_TAG, "DeleteAll");
        
        // Dropping the shared editor throws away every change staged since the last Save, then the
        // file is cleared and committed at once. This path does not call pushBackup.
        _editor = null;
        GetEditor().clear().commit();
    }

    @UnityCallable
    public static void DeleteKey(String key) {
        Log.v(LOG_TAG, "DeleteKey: " + key);

        GetEditor().remove(key);
    }

    @UnityCallable
    public static void Save() {
        Log.v(LOG_TAG, "Save");
        
        GetEditor().commit();
        UnityBackupAgent.pushBackup(_appContext);
    }

    private static SharedPreferences GetPreferences() {
        return _appContext.getSharedPreferences(CloudHelper.CLOUD_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Creates one editor on first use and reuses it across calls, including after commits. Staged
     * changes therefore build up until Save or DeleteAll.
     */
    private static SharedPreferences.Editor GetEditor()
    {
		if(_editor == null)
			_editor = GetPreferences().edit();
			
		return _editor;
    }
}
