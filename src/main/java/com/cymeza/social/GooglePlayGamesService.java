/*
 * Bridges Unity script calls to a Google Play Games client. init builds one shared GoogleApiClient
 * with the Plus and Games APIs and registers a permission callback; after that, the static login,
 * logout, leaderboard and achievement methods act on that client only while it is set up.
 * Connection outcomes arrive on the single instance's callbacks and are passed back to the named
 * Unity receiver object as OnLoginSuccess or OnLoginFailed messages. When a connection failure has
 * a resolution, the sign-in screen is launched, and its result must be routed back through
 * processActivityResult, which reconnects or reports failure. Explicit sign-out and auto sign-in
 * flags are kept in private shared preferences, so they survive restarts.
 */
package com.cymeza.social;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

public class GooglePlayGamesService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String LOG_TAG = "GooglePlayGamesService";

    /**
     * Request codes passed to startActivityForResult so processActivityResult can tell which
     * screen returned; PlayGamesPermissionsCode is public and keys the permission callback
     * registered in init.
     */
    private static final int RC_SIGN_IN = 15001;
    private static final int RC_SHOW_LEADERBOARD = 15002;
    private static final int RC_SHOW_ACHIEVEMENTS = 15003;
    public static final int PlayGamesPermissionsCode = 60302;

    private static final boolean AUTO_SIGNIN_ENABLED = false;

    /**
     * Preference file name and the two boolean keys stored in it; both flags read as false when
     * absent.
     */
    private static final String PREFERENCE_KEY = "GooglePlayGamesServicePreferenceKey";
    private static final String EXPLICIT_SIGN_OUT_KEY = "ExplicitSignOutKey";
    private static final String AUTO_SIGN_IN_KEY = "AutoSignInKey";

    /**
     * All state is static so the static Unity-callable methods share one client; mInstance also
     * marks that init has already run.
     */
    private static GooglePlayGamesService mInstance;
    private static Activity mMainActivity;
    private static GoogleApiClient mGoogleApiClient;
    private static String mReceiverName;
    private static boolean mForceLogin;
    /**
     * True from launching a resolution screen until its RC_SIGN_IN result is processed, so
     * repeated failures in between do not open a second screen.
     */
    private static boolean mResolvingConnectionFailure;
    /**
     * Cleared only when client construction throws and never set back, so every later call becomes
     * a no-op through isInited.
     */
    private static boolean mServiceAvailable = true;

    @UnityCallable
    public static void init(final String receiverObjectName) {
        // Runs only once; after mInstance is set, later calls are ignored, even with a different
        // receiver name.
        if (mInstance == null) {
            Log.v(LOG_TAG, "Init service with [receiverName=" + receiverObjectName + "]");
            mReceiverName = receiverObjectName;
            // The client and every screen launched later use the Unity player's activity captured
            // here.
            mMainActivity = UnityPlayer.currentActivity;
            try {
                mInstance = new GooglePlayGamesService();
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mMainActivity)
                        .addConnectionCallbacks(mInstance)
                        .addOnConnectionFailedListener(mInstance)
                        .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                        .addApi(Games.API).addScope(Games.SCOPE_GAMES);
                mGoogleApiClient = builder.build();
                // Permission results for PlayGamesPermissionsCode are handed to
                // processPermissionsResult, which reports them to Unity.
                CustomCymezaNativeActivity.addPermissionRequestCallback(PlayGamesPermissionsCode, new RequestPermissionCallback() {
                    @Override
                    public void Call(String[] permissions, int[] grantResults) {
                        processPermissionsResult(permissions, grantResults);
                    }
                });
            } catch (Exception e) {
                mServiceAvailable = false;
                Log.v(LOG_TAG, "Exception on GoogleApiClient initialization. Set service is disabled");
            }
        }
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static boolean isAvailable() {
        return mServiceAvailable;
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static String getAccountName() {
        Log.v(LOG_TAG, "getAccountName");
        // Returns an empty string rather than calling the Games API when the client is not set up
        // or not connected.
        if (isInited() && isSignedIn()) {
            return Games.getCurrentAccountName(mGoogleApiClient);
        }
        return "";
    }

    @UnityCallable
    public static void login(boolean force) {
        Log.v(LOG_TAG, "Login");
        if (isInited()) {
            // A stored explicit sign-out blocks non-forced logins, and a forced login clears it.
            // Example: after logout(), login(false) does nothing, while login(true) connects and
            // resets the flag so later login(false) calls work again.
            if (force || !isExplicitSignOut()) {
                setExplicitSignOut(false);
                // Remembered so onConnectionFailed can tell a user-requested login, which may show
                // the sign-in screen, from a silent one.
                mForceLogin = force;
                mGoogleApiClient.connect();
            }
            else {
                Log.v(LOG_TAG, "User is explicit signOut! Skip login.");
            }
        }
    }

    @UnityCallable
    public static void logout() {
        Log.v(LOG_TAG, "Logout");
        if (isInited()) {
            if (!mGoogleApiClient.isConnected()) {
                Log.v(LOG_TAG, "User already is disconnected");
            } else {
                // Signs out of Games before disconnecting, then records the explicit sign-out so
                // non-forced logins are skipped on later runs; nothing is recorded if the client
                // was already disconnected.
                Games.signOut(mGoogleApiClient);
                mGoogleApiClient.disconnect();

                setExplicitSignOut(true);
            }
        }
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static void reportRaiting(String leaderboardId, long value) {
        Log.v(LOG_TAG, "ReportRaiting: [id=" + leaderboardId + "] [value=" + value + "]");
        if (isInited()) {
            // Scores are dropped, not queued, while disconnected.
            if (mGoogleApiClient.isConnected()) {
                Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, value);
            }
            else {
                Log.v(LOG_TAG, "User is disconnected");
            }
        }
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static void showLeaderboard(String leaderboardId) {
        Log.v(LOG_TAG, "ShowLeaderboard: [id=" + leaderboardId + "]");
        if (isInited()) {
            if (mGoogleApiClient.isConnected()) {
                Intent intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardId);
                // The result comes back with RC_SHOW_LEADERBOARD; processActivityResult handles a
                // sign-out made from inside this screen.
                mMainActivity.startActivityForResult(intent, RC_SHOW_LEADERBOARD);
            }
            else {
                Log.v(LOG_TAG, "User is disconnected");
            }
        }
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static void showAchievements() {
        Log.v(LOG_TAG, "showAchievements");
        if (isInited()) {
            if (mGoogleApiClient.isConnected()) {
                Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                mMainActivity.startActivityForResult(intent, RC_SHOW_ACHIEVEMENTS);
            }
            else {
                Log.v(LOG_TAG, "User is disconnected");
            }
        }
    }

    @UnityCallable
    public static void reportAchievements(String achievementId, int value) {
        Log.v(LOG_TAG, "ReportAchievements: [id=" + achievementId + "] [value=" + value + "]");
        if (isInited() && mGoogleApiClient.isConnected()) {
            // The value is passed as the achievement's step count; nothing happens while
            // disconnected.
            Games.Achievements.setSteps(mGoogleApiClient, achievementId, value);
        }
    }

    @UnityCallable
    public static void unlockAchievement(String achievementId) {
        Log.v(LOG_TAG, "UnlockAchievement: [id=" + achievementId + "]");
        if (isInited() && mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(mGoogleApiClient, achievementId);
        }
    }

    @UnityCallable
    public static boolean hasPermission() {
        // Treated as granted when no activity has been captured yet or when
        // CustomCymezaNativeActivity.canShowPermissions() is false; otherwise it is the real
        // GET_ACCOUNTS check.
        return mMainActivity == null || !CustomCymezaNativeActivity.canShowPermissions() || mMainActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    @UnityCallable
    public static void requestPlayGamesPermissions() {
        Log.i(LOG_TAG, "Request play games permission");
        // The answer arrives through the callback that init registered under the same request
        // code.
        mMainActivity.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, PlayGamesPermissionsCode);
    }

    public GooglePlayGamesService() {
        super();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(LOG_TAG, "User is successfully logged in");
        // Unity is notified only when init was given a non-empty receiver name.
        if (mReceiverName != null && !mReceiverName.isEmpty())
            new UnityMessage(mReceiverName, "OnLoginSuccess").send();
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onConnectionSuspended(int cause) {
        Log.v(LOG_TAG, "onConnectionSuspended(): ");
        // Reconnects right away after a suspension; success triggers onConnected again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(LOG_TAG, "User login failed with " +
                "[id=" + connectionResult.getErrorCode() + "] " +
                "and [message=" + connectionResult.toString() + "]");

        if (mResolvingConnectionFailure) {
            Log.v(LOG_TAG, "onConnectionFailed(): already resolving");
            return;
        }

        if (!mForceLogin) {
            // Without an explicit login request, only resolve when auto sign in is allowed
            if (!isNeedAutoSignIn()) {
                Log.v(LOG_TAG, "onConnectionFailed(): auto sign in was disabled, skip resolving.");
                return;
            }
            else {
                Log.v(LOG_TAG, "onConnectionFailed(): auto sign in was enabled.");
            }
        }
        // Cleared after the check, so a forced login allows one resolution attempt and any later
        // failure is handled as a silent one.
        mForceLogin = false;

        if (connectionResult.hasResolution()) {
            try {
                // Set before launching so failures reported meanwhile return early;
                // processActivityResult clears it when RC_SIGN_IN comes back.
                mResolvingConnectionFailure = true;
                Log.v(LOG_TAG, "onConnectionFailed(): try resolve");
                connectionResult.startResolutionForResult(mMainActivity, RC_SIGN_IN);
            }
            catch (IntentSender.SendIntentException e) {
                // If the resolution screen cannot be started, connection is retried and another
                // resolution is allowed.
                mGoogleApiClient.connect();
                mResolvingConnectionFailure = false;
            }
        }
        else {
            // With no resolution possible, auto sign-in is turned off so later silent failures
            // stop at the check above, and Unity receives OnLoginFailed.
            setNeedAutoSignIn(false);
            if (mReceiverName != null && !mReceiverName.isEmpty())
                new UnityMessage(mReceiverName, "OnLoginFailed").send();
        }
    }

    @SuppressWarnings("unused")
    public static boolean processActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!isInited())
            return false;

        switch (requestCode) {
            case RC_SIGN_IN:
                Log.v(LOG_TAG, "ProcessActivityResult():RC_SIGN_IN resultCode == " + resultCode);

                // RESULT_OK means the user resolved the problem in the sign-in screen, so
                // connecting again is attempted; any other code is reported as OnLoginFailed.
                if (resultCode == Activity.RESULT_OK) {
                    Log.v(LOG_TAG, "ProcessActivityResult(): get RESULT_OK");
                    mGoogleApiClient.connect();
                }
                else if (mReceiverName != null && !mReceiverName.isEmpty()){
                    new UnityMessage(mReceiverName, "OnLoginFailed").send();
                }

                // Cleared for both outcomes so the next failure may launch a resolution again.
                mResolvingConnectionFailure = false;
                return false;
            case RC_SHOW_ACHIEVEMENTS:
                Log.v(LOG_TAG, "ProcessActivityResult():RC_SHOW_ACHIEVEMENTS resultCode == " + resultCode);
                // fall through
            case RC_SHOW_LEADERBOARD:
                Log.v(LOG_TAG, "ProcessActivityResult():RC_SHOW_LEADERBOARD resultCode == " + resultCode);
                // The Play Games screens can return RESULT_SIGN_OUT after the user signs out
                // inside them; the client is then disconnected and Unity gets OnLogout. Unlike
                // logout(), no explicit sign-out is recorded, so a later login(false) still
                // connects.
                if (resultCode == GamesActivityResultCodes.RESULT_SIGN_OUT) {
                    if (mReceiverName != null && !mReceiverName.isEmpty())
                        new UnityMessage(mReceiverName, "OnLogout").send();

                    if (mGoogleApiClient.isConnected()) {
                        Log.v(LOG_TAG, "disconnect");
                        mGoogleApiClient.disconnect();
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private static void processPermissionsResult(String[] permissions, int[] grantedResults) {
        if (permissions == null || grantedResults == null) {
            Log.e(LOG_TAG, "Arguments is null");
            return;
        }

        // The granted flag is whatever GrantedAll reports for the whole result array.
        if (mReceiverName != null && !mReceiverName.isEmpty())
            new UnityMessage(mReceiverName, "OnConfirmPermissions").put("granted", CustomCymezaNativeActivity.GrantedAll(grantedResults)).send();
    }


    private static boolean isInited() {
        // Set up means init built the instance and client without a construction error; the
        // warning is skipped once the service is known to be unavailable.
        boolean result = mServiceAvailable && (mInstance != null && mGoogleApiClient != null);
        if (!result && mServiceAvailable)
            Log.v(LOG_TAG, "Service is not inited yet!");
        return result;
    }

    /**
     * False when no activity has been captured yet or the key was never written.
     */
    private static boolean isExplicitSignOut() {
        SharedPreferences preferences = null;
        if (mMainActivity != null)
            preferences = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return (preferences != null && preferences.getBoolean(EXPLICIT_SIGN_OUT_KEY, false));
    }

    private static void setExplicitSignOut(boolean value) {
        if (mMainActivity != null) {
            SharedPreferences preferences = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(EXPLICIT_SIGN_OUT_KEY, value);
            // apply writes to disk asynchronously, but the new value is visible to the next read
            // at once.
            editor.apply();
        }
    }

    private static boolean isNeedAutoSignIn() {
        SharedPreferences preferences = null;
        if (mMainActivity != null)
            preferences = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return (preferences != null && preferences.getBoolean(AUTO_SIGN_IN_KEY, false));
    }

    private static void setNeedAutoSignIn(boolean value) {
        if (mMainActivity != null) {
            SharedPreferences preferences = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(AUTO_SIGN_IN_KEY, value);
            editor.apply();
        }
    }
}
