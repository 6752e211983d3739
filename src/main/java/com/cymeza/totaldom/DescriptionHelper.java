/*
 * Turns Android memory and process constants into readable names and builds one-line text reports
 * of process state, RAM and free storage for logging. The describe methods map ints to names and
 * fall back to a *_NO_CASES label, and getProcessInfo combines them into one report. Features from
 * API 16 on are gated on an apiLevel argument, while getFreeSpaceMB reads the running SDK level
 * itself.
 */
package com.cymeza.totaldom;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentCallbacks2;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

public class DescriptionHelper {
	
	/**
	 * The RUNNING_* trim levels exist only from API 16, so apiLevel gates them. Any unmatched
	 * level gives TRIM_MEMORY_NO_CASES.
	 */
	public static String getLevelDesc(int level, int apiLevel){
		// The four trim levels that exist before API 16 are matched first, and anything else falls
		// to the nested switch below.
		switch(level){
			case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
				return "TRIM_MEMORY_COMPLETE";
			case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
				return "TRIM_MEMORY_BACKGROUND";
			case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
				return "TRIM_MEMORY_MODERATE";
			case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
				return "TRIM_MEMORY_UI_HIDDEN";
			default:{
				// For example, with apiLevel 15 a TRIM_MEMORY_RUNNING_LOW value skips this block
				// and yields TRIM_MEMORY_NO_CASES.
				if(apiLevel >= Build.VERSION_CODES.JELLY_BEAN){
					switch(level){
						case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
							return "TRIM_MEMORY_RUNNING_CRITICAL";
						case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
							return "TRIM_MEMORY_RUNNING_LOW";
						case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:	
							return "TRIM_MEMORY_RUNNING_MODERATE";
						default: {
							return "TRIM_MEMORY_NO_CASES";
						}
					}
				}
				return "TRIM_MEMORY_NO_CASES";
			}
		}
	}
	
	public static String getImportanceDesc(int importance){
		switch(importance){
			case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
				return "IMPORTANCE_BACKGROUND";
			case RunningAppProcessInfo.IMPORTANCE_EMPTY:
				return "IMPORTANCE_EMPTY";
			case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
				return "IMPORTANCE_FOREGROUND";
			case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
				return "IMPORTANCE_PERCEPTIBLE";
			case RunningAppProcessInfo.IMPORTANCE_SERVICE:
				return "IMPORTANCE_SERVICE";
			case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
				return "IMPORTANCE_VISIBLE";
			default:
				return "IMPORTANCE_NO_CASES";
		}
	}
	
	public static String getReasonDesc(int reason){
		switch (reason){
			case RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
				return "REASON_PROVIDER_IN_USE";
			case RunningAppProcessInfo.REASON_SERVICE_IN_USE:
				return "REASON_SERVICE_IN_USE";
			case RunningAppProcessInfo.REASON_UNKNOWN:
				return "REASON_UNKNOWN";
			default:
				return "REASON_NO_CASES";
		}
	}
	
	public static String getProcessInfo(int apiLevel, ActivityManager activityManager){
		// The manager is only checked for null here. The process details come from the static
		// getMyMemoryState call, which needs API 16.
		if(activityManager==null){
			return "ActivityManager is null";
		}
		
		if(apiLevel >= Build.VERSION_CODES.JELLY_BEAN){
			RunningAppProcessInfo processInfo = new RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(processInfo);
			// Importance, reason and last trim level go through the describe methods above, so a
			// code they do not list shows as its NO_CASES label.
			return "processName:"+processInfo.processName+", pid:"+processInfo.pid+", importance:"+
								getImportanceDesc(processInfo.importance)+", importanceReason"+getReasonDesc(processInfo.importanceReasonCode)+
								", lastTrimLevel:"+getLevelDesc(processInfo.lastTrimLevel,apiLevel)+
								", lru:"+processInfo.lru+", uid"+processInfo.uid;
		}
		
		return "Not available, api_level < 16";
	}
	
	public static String getMemoryInfo(int apiLevel, ActivityManager activityManager){
		if(activityManager==null){
			return "ActivityManager is null";
		}
		
		MemoryInfo memoryInfo = new MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		// Byte counts are divided by 1024*1024 with integer division, so 536870912 available bytes
		// print as 512 and any fraction is dropped.
		long MBfactor = 1024*1024;
		
		String resultStr = "availableMemory, MB: "+memoryInfo.availMem/MBfactor;
		// Total memory and threshold exist on MemoryInfo only from API 16, so older levels report
		// available memory alone.
		if(apiLevel >= Build.VERSION_CODES.JELLY_BEAN){
			resultStr = resultStr+", totalMemory, MB: "+memoryInfo.totalMem/MBfactor+", threshold, MB:"+memoryInfo.threshold/MBfactor+
						", percentAvailable, MB: "+memoryInfo.availMem*100/memoryInfo.totalMem;
		}
		
		return resultStr;
	}

    public static long getFreeSpaceMB(String pathToCheck)
    {
        long resultSpace = 0;
        StatFs stat;
        try{
            // StatFs throws IllegalArgumentException for a path it rejects. That exception is
            // logged and the method then returns 0.
            stat = new StatFs(pathToCheck);
            long availableBlocks = 0;
            long blockSize;
            // Before API 18, space is block size times available blocks. For example, 4096-byte
            // blocks and 262144 free blocks give 1073741824 bytes, or 1024 MB. Both values are
            // held as long, so the product does not overflow int.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                resultSpace = (blockSize * availableBlocks)/1024/1024;
            } else{
                resultSpace = stat.getAvailableBytes()/1024/1024;
            }
        }catch (IllegalArgumentException e){
            Log.e("SplashScreen",e.toString());
        }
        return resultSpace;
    }

    public static long getFreeRamMB(ActivityManager activityManager){
        // Unlike getMemoryInfo there is no null check here, so the caller must pass a non-null
        // manager.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem/1024/1024;
    }
}
