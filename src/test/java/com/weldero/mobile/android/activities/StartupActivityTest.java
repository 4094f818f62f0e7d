package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** S1: the launcher shows the splash, then the start screen, and with no server saved the server screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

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

    @Test
    public void refusedLocationPermissionStillGoesOn() throws Exception {
        AppHost host = new AppHost();
        host.grantPermissions = false;
        host.launch();
        assertTrue(host.runUntil(ServerActivity.class, 5000) instanceof ServerActivity);
    }

    private Activity startup;

    /** Launches with the server saved and signs in as alice; returns the login screen once it finished, before its result reaches the start. */
    private Activity signInUntilFinished() throws Exception {
        rule.saveServer();
        startup = rule.host.launch();
        Activity login = rule.host.runUntil(LoginActivity.class, 8000);
        rule.host.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        for (long end = System.currentTimeMillis() + 10000; !login.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return login;
    }

    /** The session lapses while the loads run: the start screen is shown afresh and its error still offers Retry. */
    @Test
    public void startScreenShownAgainKeepsRetryWorking() throws Exception {
        Activity login = signInUntilFinished();
        AWContainerApp.mSessionController.setSessionExpiry(1);
        Activity again = rule.host.runUntil(LoginActivity.class, 10000);
        assertTrue(again != login && again instanceof LoginActivity);

        rule.gateway.stop();
        again.onBackPressed();
        rule.host.run(3000);
        assertEquals(View.VISIBLE, startup.findViewById(R.id.retry_button).getVisibility());
        startup.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, startup.findViewById(R.id.retry_button).getVisibility());
    }

    /** The server goes away after the sign-in, before the profile comes: the start screen offers Retry. */
    @Test
    public void failedProfileOffersRetry() throws Exception {
        signInUntilFinished();
        rule.gateway.stop();
        rule.host.run(3000);
        assertEquals(View.VISIBLE, startup.findViewById(R.id.retry_button).getVisibility());
    }
}
