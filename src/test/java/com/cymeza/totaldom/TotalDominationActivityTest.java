package com.cymeza.totaldom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TotalDominationActivityTest {
    @Test
    public void startsFromSplashScreen() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TotalDominationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        TotalDominationActivity activity = Robolectric.buildActivity(TotalDominationActivity.class, next).setup().get();
        assertTrue(TotalDominationActivity.isRunning());
        String calls = ShadowLog.getLogsForTag("geo").toString();
        for (String helper : new String[] {"Activity", "DeviceManager", "Extensions", "TrackingManager", "SupportManager",
                "PlayServicesController", "PushNotifications", "PurchaseHelper", "AssetManager"})
            assertTrue(helper, calls.contains("nativeSet" + helper + "(object)"));
    }
}
