/*
 * Covers two flows: KayakoHelper's image viewing and storage permission, and
 * GooglePlayGamesService's sign-in, reporting, screens and permission. setUp starts the activity,
 * whose ShadowActivity records started activities, results and permission requests. answer replays
 * a permission result after checking which request code was asked for. Unity calls are read with
 * unity() and Play Games actions with logs("Games"). Both are compared at the end of each test, so
 * the order of calls matters.
 */
package com.cymeza.social;

import static com.cymeza.UnityHostTest.idle;
import static com.cymeza.UnityHostTest.logs;
import static com.cymeza.UnityHostTest.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.UnityHostTest;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Kayako support and Google Play Games. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private CustomCymezaNativeActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        UnityHostTest.freeSpace(1024);
        activity = Robolectric.setupActivity(CustomCymezaNativeActivity.class);
        shadow = shadowOf(activity);
    }

    /**
     * Fails if the last permission request used a different code, then delivers one result for it.
     */
    private void answer(int requestCode, String[] permissions, int result) {
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(requestCode, permissions, new int[] {result});
    }

    @Test
    public void kayakoShowsImagesAndAsksForStorage() {
        KayakoHelper.KayakoInit("Support");
        // A null path starts nothing.
        KayakoHelper.ShowImage(null);
        assertNull(shadow.getNextStartedActivity());
        KayakoHelper.ShowImage("/sdcard/DCIM/7.jpg");
        Intent view = shadow.getNextStartedActivity();
        assertEquals("file:///sdcard/DCIM/7.jpg", view.getDataString());
        assertEquals("image/*", view.getType());

        assertFalse(KayakoHelper.HasKayakoPermissons());
        KayakoHelper.RequestKayakoPermissions();
        // The denial reaches Unity as granted false. Granting afterwards only changes what
        // HasKayakoPermissons returns and sends no further Unity call.
        answer(60303, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(KayakoHelper.HasKayakoPermissons());
        assertEquals(List.of("Support.OnKayakoConfirmPermission({\"granted\":false})"), unity());
    }

    @Test
    public void playGamesSignsInAndShowsItsScreens() {
        // init names "Games" as the target of the Unity callbacks.
        assertTrue(GooglePlayGamesService.hasPermission());
        GooglePlayGamesService.init("Games");
        // A silent login with no account fails without starting any screen. Reporting a score
        // while signed out records nothing.
        GooglePlayGamesService.login(false);
        idle();
        assertNull(shadow.getNextStartedActivityForResult());
        GooglePlayGamesService.reportRaiting("board", 100);
        assertTrue(logs("Games").isEmpty());

        // An interactive login starts a sign-in screen; cancelling it leaves the user signed out.
        GooglePlayGamesService.login(true);
        idle();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        GooglePlayGamesService.login(true);
        idle();
        // With an account added before the OK result, the second attempt signs in and the account
        // name becomes readable.
        AccountManager.get(activity).addAccountExplicitly(new Account("ann@example.com", "com.google"), null, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(GooglePlayGamesService.isSignedIn());
        assertEquals("ann@example.com", GooglePlayGamesService.getAccountName());

        // Once signed in, each report is recorded in call order.
        GooglePlayGamesService.reportRaiting("board", 100);
        GooglePlayGamesService.reportAchievements("general", 3);
        GooglePlayGamesService.unlockAchievement("first_win");
        assertEquals("[submitScore board 100, setSteps general 3, unlock first_win]", logs("Games").toString());
        // Achievements and leaderboard screens are started with their own request codes.
        GooglePlayGamesService.showAchievements();
        assertEquals(15003, shadow.getNextStartedActivityForResult().requestCode);
        GooglePlayGamesService.showLeaderboard("board");
        ShadowActivity.IntentForResult board = shadow.getNextStartedActivityForResult();
        assertEquals(15002, board.requestCode);
        // A sign-out result from the leaderboard screen signs the user out. The silent login after
        // it signs back in without any screen.
        shadow.receiveResult(board.intent, GamesActivityResultCodes.RESULT_SIGN_OUT, null);
        assertFalse(GooglePlayGamesService.isSignedIn());
        GooglePlayGamesService.login(false);
        idle();

        // After logout, a silent login stays signed out and sends nothing to Unity; only an
        // interactive login signs back in. Unity gets one OnLogout in total.
        GooglePlayGamesService.logout();
        GooglePlayGamesService.login(false);
        idle();
        assertFalse(GooglePlayGamesService.isSignedIn());
        GooglePlayGamesService.login(true);
        idle();
        assertTrue(GooglePlayGamesService.isSignedIn());

        // hasPermission reads false here, so the request path runs, and the grant reaches Unity as
        // granted true.
        assertFalse(GooglePlayGamesService.hasPermission());
        GooglePlayGamesService.requestPlayGamesPermissions();
        answer(60302, new String[] {Manifest.permission.GET_ACCOUNTS}, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("Games.OnLoginFailed({})", "Games.OnLoginSuccess({})", "Games.OnLogout({})", "Games.OnLoginSuccess({})",
                "Games.OnLoginSuccess({})", "Games.OnConfirmPermissions({\"granted\":true})"), unity());
    }
}
