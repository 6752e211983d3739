/*
 * Registers CloudHelper's settings file with the Android backup framework and lets callers report
 * that the file changed.
 */
package com.cymeza.cloud;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.util.Log;

public class UnityBackupAgent extends BackupAgentHelper {

	private static final String LOG_TAG = "UnityCymezaCloud";
	private static final String PREFS_BACKUP_KEY = "unity_cloud_prefs";
	
	@Override
	public void onCreate() {
	    Log.v(LOG_TAG, "Adding backupAgent");	
		
		// Backs up the SharedPreferences file under the same name CloudHelper writes, filed under
		// PREFS_BACKUP_KEY.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, CloudHelper.CLOUD_PREF_KEY);
        addHelper(PREFS_BACKUP_KEY, helper);
    }

	/**
	 * dataChanged only schedules a backup; the system decides when the agent actually runs.
	 */
	public static void pushBackup(Context ctx) {
        Log.v(LOG_TAG, "BackupManager.dataChanged");
		
		BackupManager bm = new BackupManager(ctx);
		bm.dataChanged();
	}
}
