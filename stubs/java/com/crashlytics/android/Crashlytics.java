package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics crash reporter (its servers are not here): reports are logged. */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.i("Crashlytics", "exception " + throwable);
    }
}
