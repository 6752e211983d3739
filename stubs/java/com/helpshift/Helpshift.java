package com.helpshift;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Helpshift support SDK (its servers are not here): each call is logged under the
 * tag "Helpshift".
 */
public class Helpshift {
    private static final String TAG = "Helpshift";

    public static void install(Application application, String apiKey, String domain, String appId) {
        Log.i(TAG, "install " + apiKey + " " + domain + " " + appId);
    }

    public static void leaveBreadCrumb(String breadCrumb) {
        Log.i(TAG, "breadcrumb " + breadCrumb);
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.i(TAG, "user " + userIdentifier);
    }

    public static void setNameAndEmail(String name, String email) {
        Log.i(TAG, "name " + name + " email " + email);
    }
}
