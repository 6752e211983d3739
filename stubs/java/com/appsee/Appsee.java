package com.appsee;

import android.util.Log;

/** Stand-in for the Appsee session recorder (its servers are not here): the start is logged. */
public class Appsee {
    public static void start(String apiKey) {
        Log.i("Appsee", "start " + apiKey);
    }
}
