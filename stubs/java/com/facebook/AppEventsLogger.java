package com.facebook;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Facebook SDK's app events (Facebook's servers are not here): each is logged. */
public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("Facebook", "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.i("Facebook", "deactivateApp " + context.getPackageName());
    }
}
