package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play Games (part of Play services, not here): it logs what it is given under
 * the tag "Games", names the signed-in account and gives the intents of the Games screens.
 */
public final class Games {
    private static final String TAG = "Games";

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    /**
     * Only logs; the Play Games signOut ends the session and returns a pending result.
     */
    public static void signOut(GoogleApiClient client) {
        Log.i(TAG, "signOut " + client.getAccountName());
    }

    public static final class Leaderboards {
        /**
         * Like setSteps and unlock, this only logs; Play Games sends these to its servers.
         */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.i(TAG, "submitScore " + leaderboardId + " " + score);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void setSteps(GoogleApiClient client, String achievementId, int steps) {
            Log.i(TAG, "setSteps " + achievementId + " " + steps);
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            Log.i(TAG, "unlock " + achievementId);
        }
    }
}
