/*
 * Opens a second session before the user signs in here, with the gateway limited to one session,
 * so that sign-in lands on the concurrent session screen. The two tests then press that screen's
 * Continue or Close button. The setup signs in directly over HTTP as another client. Both tests
 * then check which session the gateway still holds.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** S7: over the session limit the profile answers 403; the sessions are listed; Continue takes over, Close signs out. */
@RunWith(RobolectricTestRunner.class)
public class ConcurrentSessionActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private ConcurrentSessionActivity screen;

    /** Alice is signed in on another device; the limit is one session; she signs in here. */
    @Before
    public void signInOverTheLimit() throws Exception {
        rule.gateway.set("maxSessions", "1");
        rule.gateway.set("offlineAccessPermitted", "false");
        // The other device signs in by posting to the gateway's auth endpoint with its own
        // clientId, other. The tests later look for that id among the sessions.
        HttpURLConnection other = (HttpURLConnection) new URL(rule.gateway.url() + "/v3/admin/auth").openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write(("{\"userName\":\"alice\",\"password\":\"secret\",\"clientData\":{\"clientId\":\"other\","
                    + "\"deviceInfo\":{\"model\":\"Tablet\"}}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());
        Activity front = rule.signIn("alice", "secret", ConcurrentSessionActivity.class);
        assertTrue(String.valueOf(front), front instanceof ConcurrentSessionActivity);
        screen = (ConcurrentSessionActivity) front;
        rule.host.run(1000);
        // Two sessions are listed: the other device's and this one.
        assertEquals(2, screen.getSessionsList().size());
        assertTrue(AppHost.screenText(screen).contains("2 active sessions"));
    }

    @Test
    public void continueTakesTheSessionOver() throws Exception {
        screen.continueButton.performClick();
        assertTrue(rule.host.runUntil(LibraryActivity.class, 10000) instanceof LibraryActivity);
        assertEquals(1, rule.gateway.sessions().size());
        // Continue keeps only this device's session, and the other client's session is gone.
        assertTrue(!"other".equals(rule.gateway.sessions().get(0).clientId));
    }

    @Test
    public void closeSignsOutAndStartsAgain() throws Exception {
        screen.closeButton.performClick();
        assertTrue(rule.host.runUntil(LoginActivity.class, 8000) instanceof LoginActivity);
        assertEquals(1, rule.gateway.sessions().size());
        // Close drops this device's session and keeps only the other one.
        assertEquals("other", rule.gateway.sessions().get(0).clientId);
    }
}
