package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism crash reporter (its servers are not here): each call is logged under
 * the tag "Crittercism".
 */
public class Crittercism {
    private static final String TAG = "Crittercism";

    public static void initialize(Context context, String appId, CrittercismConfig config) {
        Log.i(TAG, "initialize " + appId + " " + config);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb " + breadcrumb);
    }

    public static void logHandledException(Throwable exception) {
        Log.i(TAG, "handled exception " + exception);
    }

    public static void setUsername(String username) {
        Log.i(TAG, "username " + username);
    }

    public static void setMetadata(JSONObject metadata) {
        Log.i(TAG, "metadata " + metadata);
    }
}
