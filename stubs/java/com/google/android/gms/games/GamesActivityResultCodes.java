package com.google.android.gms.games;

/** Stand-in for Google Play Games' result codes of its screens. */
public final class GamesActivityResultCodes {
    /** The user signed out from a Games screen. */
    public static final int RESULT_SIGN_OUT = 10001;
}
