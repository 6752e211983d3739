package com.cymeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.StatFs;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    @Test
    public void hostActivityStarts() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 100, 100, 51200 * 2);
        CustomCymezaNativeActivity activity = Robolectric.setupActivity(CustomCymezaNativeActivity.class);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertFalse(activity.getSharedPreferences("CustomCymezaNativeActivity", 0).getBoolean(CustomCymezaNativeActivity.SHOW_NOTIFICATION_KEY, true));
    }
}
