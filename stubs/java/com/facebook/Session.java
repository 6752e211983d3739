package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 session (Facebook's servers are not here). Opening starts the
 * login screen for result with request code 64206; a RESULT_OK result opens the session with the
 * account that it carries ("id", "name", "picture" and the "friends" ids), any other fails it.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The context is ignored and no application id is read, whereas the SDK's builder takes
         * the application id from the app's metadata.
         */
        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private final Activity mActivity;
        private List<String> mPermissions = new ArrayList<>();
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
            mActivity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private StatusCallback mCallback;
    private Bundle mAccount;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public void openForRead(OpenRequest request) {
        mCallback = request.mCallback;
        setState(SessionState.OPENING, null);
        // The login runs in an activity that answers ACTION_LOGIN and hands back an account
        // Bundle. The SDK instead starts its own login screen or the Facebook app and gets an
        // access token.
        request.mActivity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(request.mPermissions)),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mState != SessionState.OPENING)
            return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("id")) {
            mAccount = data.getExtras();
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        mAccount = null;
        setState(SessionState.CLOSED, null);
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    /** The account that the login result carried, while the session is open. */
    Bundle getAccount() {
        return mAccount;
    }

    private void setState(SessionState state, Exception exception) {
        mState = state;
        if (mCallback != null)
            mCallback.call(this, state, exception);
    }
}
