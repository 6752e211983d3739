/*
 * Runs itself as a JUnit class under Robolectric and prints a walk-through of the plug-in. The
 * walk-through covers a deep-link launch of the host activity, the calls the Unity scripts make,
 * then the splash screen handing over to the game activity. Messages meant for Unity are read back
 * from the log under the "Unity" tag. The printed field counts the lines already shown, so each
 * call to printUnityMessages prints only the new ones.
 */
package com.cymeza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.DeviceInfo;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.totaldom.SplashScreen;
import com.cymeza.totaldom.TotalDominationActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's start (not a test): Robolectric is the Android system, and this class does the part
 * of the hosts, the system and the Unity scripts, then opens the Cocos2d-x screen through
 * SplashScreen. It prints what the plug-in sends to Unity; the native stand-in prints its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * JUnitCore runs the class's one test method. Each failure's stack trace is printed, and the
     * exit status is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Index of the next "Unity" log line to print. It only grows, so lines already shown are never
     * printed twice.
     */
    private int printed;

    /**
     * The 1 << 18 = 262144 blocks equal freeSpace(1024) in UnityHostTest (1024 * 256), so the host
     * sees 1024 MB. With 199 MB it would raise its low-disk alert instead.
     */
    @Test
    public void start() {
        // The device: 1 GB free on its SD card.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1 << 18, 1 << 18, 1 << 18);

        System.out.println("== The system starts CustomCymezaNativeActivity with a deep link; a script sets the URL receiver");
        // The receiver is set before the activity is built. UnityHostTest shows a link that
        // arrives with no receiver is held and sent nothing until a later resume.
        CustomCymezaNativeActivity.setUrlReceiver("Game", "OnUrl");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tdreborn://open?ADXID=example"));
        // setup() runs the activity through create, start and resume, which delivers the link to
        // Game.OnUrl.
        Robolectric.buildActivity(CustomCymezaNativeActivity.class, link).setup();
        printUnityMessages();

        System.out.println("== Scripts call the plug-in");
        System.out.println("DeviceInfo.GetModelFullName() = " + DeviceInfo.GetModelFullName());
        System.out.println("DeviceInfo.GetLocale() = " + DeviceInfo.GetLocale());
        System.out.println("DeviceInfo.GetApiLevel() = " + DeviceInfo.GetApiLevel());
        PurchaseHelper.Init("Store");
        PurchaseHelper.LoadStore("gold_pack;gems_pack");
        // Idling the main looper runs the store's posted work, so its init and inventory results
        // are logged before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();

        System.out.println("== SplashScreen opens TotalDominationActivity");
        // Robolectric records the intent SplashScreen starts instead of launching it. It is
        // captured here and used to build the game activity by hand.
        Intent next = shadowOf(Robolectric.setupActivity(SplashScreen.class)).getNextStartedActivity();
        TotalDominationActivity game = Robolectric.buildActivity(TotalDominationActivity.class, next).setup().get();
        // Back is pressed on the game activity, and isRunning() is printed afterwards to show the
        // state that leaves.
        game.onBackPressed();
        System.out.println("TotalDominationActivity.isRunning() = " + TotalDominationActivity.isRunning());
    }

    private void printUnityMessages() {
        // getLogsForTag returns every "Unity" line logged so far, in order, which is why printed
        // can index into it.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; printed < logs.size(); printed++)
            System.out.println("to Unity: " + logs.get(printed).msg);
    }
}
