package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S1: the launcher shows the splash, then the start screen, and with no server saved the server screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void launcherGoesFromStartScreenToServerScreen() throws Exception {
        AppHost host = new AppHost();
        Activity startup = host.launch();
        assertTrue(startup instanceof StartupActivity);
        assertEquals(null, startup.findViewById(R.id.start_screen));

        Activity screen = host.runUntil(ServerActivity.class, 5000);
        assertTrue(screen instanceof ServerActivity);
        assertEquals(View.VISIBLE, startup.findViewById(R.id.loading_spinner).getVisibility());
    }
}
