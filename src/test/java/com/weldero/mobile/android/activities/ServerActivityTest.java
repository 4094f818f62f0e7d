/*
 * Covers ServerActivity. enter() types an address, taps save, runs the looper for 1.5 s and
 * returns the current activity. The first test starts from a fresh launch and expects the
 * gateway's URL saved under "ServerAddress" before LoginActivity opens. The second checks the
 * error messages for a non-HTTP scheme and for a port with no listener, with nothing saved. The
 * third seeds an old server and a username; a new address then goes through WipeActivity, which
 * keeps the old server when declined and saves the new one when confirmed.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.ServerController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** S2: the server screen checks the address with HEAD, saves it and lets the start go on; errors and server change. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private Activity enter(Activity screen, String address) throws Exception {
        ((EditText) screen.findViewById(R.id.server_edit_text)).setText(address);
        screen.findViewById(R.id.server_save_button).performClick();
        return rule.host.run(1500);
    }

    /** An address on 127.0.0.1 where nothing listens. */
    private static String silentAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void firstRunSavesAnsweringServerAndGoesOnToSignIn() throws Exception {
        rule.host.launch();
        Activity screen = rule.host.runUntil(ServerActivity.class, 5000);
        assertTrue(AWContainerApp.mSessionController.isOnline());

        enter(screen, rule.gateway.url());
        assertTrue(String.valueOf(rule.host.current()), rule.host.runUntil(LoginActivity.class, 8000) instanceof LoginActivity);
        assertEquals(rule.gateway.url(), AWContainerApp.mPrefsController.getPrefString("ServerAddress", null));
    }

    @Test
    public void otherSchemeAndSilentAddressShowTheirErrors() throws Exception {
        Activity screen = rule.host.start(new Intent(AppHost.app(), ServerActivity.class));
        enter(screen, "ftp://127.0.0.1/");
        assertTrue(AppHost.screenText(screen).contains(screen.getString(R.string.http_protocol_error_message)));

        // The scheme error is shown in a dialog, which is dismissed before the next address is
        // tried.
        ShadowDialog.getLatestDialog().dismiss();
        enter(screen, silentAddress());
        assertTrue(AppHost.screenText(screen).contains(screen.getString(R.string.settings_server_not_found_message)));
        // Neither failure saves a server or closes the screen.
        assertTrue(!new ServerController().isServerSet() && !screen.isFinishing());
    }

    @Test
    public void changedServerIsSavedOnlyAfterTheWipe() throws Exception {
        String old = silentAddress();
        new ServerController().setServer(old);
        // An old server plus a saved username set up a server change for a user who has already
        // signed in.
        AWContainerApp.mPrefsController.setPrefString("Username", "alice");
        Activity screen = rule.host.start(new Intent(AppHost.app(), ServerActivity.class));
        enter(screen, rule.gateway.url());
        assertTrue(rule.host.current() instanceof WipeActivity);
        // The new address is not saved while the wipe is still unanswered.
        assertEquals(old, new ServerController().getServer());

        // declined: the old server stays and the screen takes the address again
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining returns to the same ServerActivity instance, with its field and button enabled
        // again.
        assertEquals(screen, rule.host.run(1000));
        assertTrue(screen.findViewById(R.id.server_save_button).isEnabled() && screen.findViewById(R.id.server_edit_text).isEnabled());
        assertEquals(old, new ServerController().getServer());
        enter(screen, rule.gateway.url());
        assertTrue(rule.host.current() instanceof WipeActivity);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rule.host.run(2000);
        assertTrue(screen.isFinishing());
        assertEquals(rule.gateway.url(), new ServerController().getServer());
        // After the confirmed wipe the username reads as empty.
        assertEquals("", AWContainerApp.mSessionController.getUsername());
    }
}
