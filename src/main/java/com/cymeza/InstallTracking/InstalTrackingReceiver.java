/*
 * Keeps the extras of the latest broadcast this receiver gets and forwards them to a Unity object
 * as an OnInstallInfoReceived message, with one string entry per extra. Delivery happens once both
 * a receiver name and install info exist, in either order. onReceive sends if a name is already
 * registered, and RequestInstallInfo sends if info is already stored. Both paths lock the class,
 * so the two static fields are read and written together.
 */
package com.cymeza.InstallTracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.unity.UnityMessage;

import java.util.Set;

public class InstalTrackingReceiver extends BroadcastReceiver {

    public static final String TAG = "InstalTrackingReceiver";
    private static String _receiverName;
    private static Bundle _installInfo = null;

    /**
     * Each call with a non-empty name resends the stored info, so repeated requests produce
     * repeated messages.
     */
    public static synchronized void RequestInstallInfo(String receiverName) {

        _receiverName = receiverName;

        if(_installInfo != null && _receiverName != null && !_receiverName.isEmpty())
        {
            SendInstallInfo(_installInfo);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // A broadcast without extras is still recorded, as an empty bundle, so a later request
        // sends an empty message rather than none.
        if (extras == null)
            extras = new Bundle();
        Log.i(TAG, "Intent received: " + bundle2string(extras));

        synchronized (InstalTrackingReceiver.class) {
            _installInfo = extras;

            if(_receiverName != null && !_receiverName.isEmpty()) {
                SendInstallInfo(_installInfo);
            }
        }
    }

    private static void SendInstallInfo(Bundle extras) {
        final UnityMessage message = new UnityMessage(_receiverName, "OnInstallInfoReceived");
        Set<String> keys = extras.keySet();

        for (String key : keys) {
            // String.valueOf turns a null extra into the text "null".
            message.put(key, String.valueOf(extras.get(key)));
        }

        message.send();
    }

    private static String bundle2string(Bundle bundle) {

        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }";
        return string;
    }


}
