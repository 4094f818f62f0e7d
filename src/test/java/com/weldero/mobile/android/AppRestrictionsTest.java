/*
 * Puts a gatewayUrl into the managed configuration, starts a fresh process through the rule's
 * restart, and launches the app. It then checks that the app reaches the login screen and that the
 * same URL is saved as the ServerAddress pref.
 */
package com.weldero.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.activities.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S11: a start with the managed configuration's gatewayUrl fills the server and goes straight on to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AppRestrictionsTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void gatewayUrlFillsServer() throws Exception {
        ManagedConfigShadow.restrictions.putString("gatewayUrl", rule.gateway.url());
        AppHost host = rule.restart();
        host.launch();
        // Waits up to 8000 ms for the login screen and uses the screen in front as the failure
        // message.
        assertTrue(String.valueOf(host.current()), host.runUntil(LoginActivity.class, 8000) instanceof LoginActivity);
        assertEquals(rule.gateway.url(), AWContainerApp.mPrefsController.getPrefString("ServerAddress", null));
    }
}
