/*
 * Signs alice in, keeps her client id and puts a marker file in the base folder, then restarts the
 * app and signs in as bob. The wipe screen must come up, and its dialog's positive button confirms
 * the wipe. After that the library must follow, the session must belong to bob with a different
 * client id, the marker must be gone and the gateway's second session must be bob's.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** S8: another user signs in on the same device: the wipe is confirmed, the previous user's data go, the start goes on. */
@RunWith(RobolectricTestRunner.class)
public class WipeActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void newUserWipesPreviousUserAndSignsIn() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        String aliceClient = AWContainerApp.mSessionController.getClientId();
        // The marker file stands for alice's data; its absence later shows the wipe reached the
        // base folder.
        File aliceFile = new File(AWContainerApp.mFileManager.getBaseFolder(), "alice.txt");
        assertTrue(aliceFile.createNewFile());

        // restart gives a second host, and launching it brings the app up again at the sign-in
        // screen.
        AppHost later = rule.restart();
        later.launch();
        Activity login = later.runUntil(LoginActivity.class, 8000);
        // A short run lets the login screen settle before its fields are filled.
        later.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText("bob");
        ((EditText) login.findViewById(R.id.login_password)).setText("pw");
        login.findViewById(R.id.login_button).performClick();
        // The current screen goes into the failure message, so a failed wait shows where the flow
        // stopped.
        assertTrue(String.valueOf(later.current()), later.runUntil(WipeActivity.class, 8000) instanceof WipeActivity);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen's text is added too, so an error shown instead of the library appears in the
        // message.
        assertTrue(String.valueOf(later.current()) + AppHost.screenText(later.current()), later.runUntil(LibraryActivity.class, 10000) instanceof LibraryActivity);
        assertEquals("bob", AWContainerApp.mSessionController.getUsername());
        assertTrue(!aliceClient.equals(AWContainerApp.mSessionController.getClientId()));
        assertTrue(!aliceFile.exists());
        // Index 1 is the second sign-in on the gateway; index 0 was alice's.
        assertEquals("bob", rule.gateway.sessions().get(1).user);
    }
}
