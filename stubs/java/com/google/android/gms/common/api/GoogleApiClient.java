package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client (Play services is a separate program on a device and
 * is not here). connect() succeeds when the device holds a Google account and otherwise fails with
 * SIGN_IN_REQUIRED, whose resolution is the system screen that adds one. Callbacks arrive on the
 * main thread.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * The API and the scope are dropped here. The library's builder records them and asks the
         * user for the scopes at sign-in.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Builder mBuilder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAccountName;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public void connect() {
        mHandler.post(() -> {
            Account[] accounts = AccountManager.get(mBuilder.mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts.length > 0) {
                // The first Google account on the device is taken without asking the user, unlike
                // Play services, which signs in through its own screens.
                mAccountName = accounts[0].name;
                for (ConnectionCallbacks callbacks : mBuilder.mCallbacks)
                    callbacks.onConnected(null);
            } else {
                Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                        .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {GOOGLE_ACCOUNT_TYPE});
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount);
                for (OnConnectionFailedListener listener : mBuilder.mFailedListeners)
                    listener.onConnectionFailed(result);
            }
        });
    }

    public void disconnect() {
        mAccountName = null;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    /** The signed-in account's name, or null while not connected. */
    public String getAccountName() {
        return mAccountName;
    }
}
