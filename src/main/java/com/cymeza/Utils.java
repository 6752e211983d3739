/*
 * Deliberately crashes the process through unbounded recursion, which can be triggered from Unity.
 */
package com.cymeza;

import android.util.Log;

import com.cymeza.unity.UnityCallable;

public class Utils {
    public static final String TAG = "Utils";
    private static String nullStr;

    /**
     * Recurses until the stack runs out. The finally block re-enters itself while that error
     * unwinds.
     */
    @UnityCallable
    public static void InitiateCrash(){
        Log.d("InitiateCrash", "InitiateCrash");

        try {
            while (true) {
                CrashIt(0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
            }
        }
        finally {
            InitiateCrash();
        }
    }

    /**
     * Every argument grows by one each call, so temp stays positive and the recursion has no base
     * case.
     */
    public static void CrashIt(double i0, double i1, double i2, double i3, double i4, double i5, double i6){
        double temp = i0 + 1.0d;
        double temp2 = i1 + 1.0d;
        double temp3 = i2 + 1.0d;
        double temp4 = i3 + 1.0d;
        double temp5 = i4 + 1.0d;
        double temp6 = i5 + 1.0d;
        double temp7 = i6 + 1.0d;
        if(temp > 0.0d)
        {
            CrashIt(temp, temp2, temp3, temp4, temp5, temp6, temp7);
        }
    }
}
