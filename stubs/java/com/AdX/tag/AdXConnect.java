package com.AdX.tag;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AdX attribution SDK (its servers are not here): each call is logged under the
 * tag "AdX". With no attribution server, no referral is known.
 */
public class AdXConnect {
    private static final String TAG = "AdX";

    public static void getAdXConnectInstance(Context context, boolean isUpdate, int isBlocked) {
        Log.i(TAG, "connect update=" + isUpdate + " blocked=" + isBlocked);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        Log.i(TAG, "event " + event + " data=" + data + " currency=" + currency);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency, String customData) {
        Log.i(TAG, "event " + event + " data=" + data + " currency=" + currency + " custom=" + customData);
    }

    public static String getAdXReferral(Context context, int isBlocked) {
        return "";
    }
}
