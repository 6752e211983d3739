package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker: nothing leaves this machine, each hit is logged under the
 * tag "Analytics" with the tracker's settings.
 */
public class Tracker {
    private final Map<String, String> mSettings = new HashMap<>();

    Tracker(String trackingId) {
        mSettings.put("tid", trackingId);
    }

    public void enableExceptionReporting(boolean enabled) {
        mSettings.put("exceptions", Boolean.toString(enabled));
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mSettings.put("adid", Boolean.toString(enabled));
    }

    public void setAppId(String appId) {
        mSettings.put("aid", appId);
    }

    public void setAppName(String appName) {
        mSettings.put("an", appName);
    }

    public void setAppVersion(String appVersion) {
        mSettings.put("av", appVersion);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(mSettings);
        all.putAll(hit);
        Log.i("Analytics", "hit " + all);
    }
}
