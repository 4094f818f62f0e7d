package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * S10: back after 14.5 of the 15 idle minutes, the countdown shows the half minute left; "stay connected" keeps the
 * session; the next time the countdown runs out and the app logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** The user is away for the idle time: returns the dialog shown on coming back. */
    private Dialog awayFor(Duration idle) throws Exception {
        rule.host.away(idle);
        rule.host.run(300);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void countdownAfterIdleTimeThenStayOrLogout() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        Activity library = rule.signIn("alice", "secret", LibraryActivity.class);

        Dialog countdown = awayFor(Duration.ofSeconds(870));
        assertTrue(countdown.isShowing());
        String text = ((TextView) countdown.findViewById(R.id.session_logout_popup_text)).getText().toString();
        assertTrue(text, text.equals(library.getString(R.string.session_timeout_content, 29))
                || text.equals(library.getString(R.string.session_timeout_content, 30)));
        countdown.findViewById(R.id.auto_logout_stay_connected_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(!countdown.isShowing() && AWContainerApp.mSessionController.isSignedInOnline());
        assertEquals(1, rule.gateway.sessions().size());

        assertTrue(awayFor(Duration.ofSeconds(870)).isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(rule.host.runUntil(LoginActivity.class, 8000) instanceof LoginActivity);
        assertTrue(rule.gateway.sessions().isEmpty());
    }
}
