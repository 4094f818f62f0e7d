/*
 * Signs in against the GatewayRule gateway, then takes the connection away, either by stopping the
 * gateway or by reporting the network lost. It checks which dialog activity appears, its message,
 * and the screen left after its OK button. Offline access policy changes arrive as FCM data
 * messages through push; only a message that turns access off and asks for an alert brings up the
 * offline-disabled dialog.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.fcm.FCMService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.HashMap;
import java.util.Map;

/** E4: losing the server while signed in, and the policy turning offline access off, show their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDialogsTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Waits for the dialog activity, checks that its text contains the message, presses the
     * positive button and returns the activity in front after a short wait.
     */
    private Activity dismiss(Class<? extends Activity> dialogActivity, String message) throws Exception {
        Activity shown = rule.host.runUntil(dialogActivity, 20000);
        assertEquals(dialogActivity, shown.getClass());
        assertTrue(AppHost.screenText(shown), AppHost.screenText(shown).contains(message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return rule.host.run(500);
    }

    /**
     * Builds an FCM data message holding the two policy flags and hands it to a freshly set up
     * FCMService.
     */
    private static void push(String offlineAccessPermitted, String alert) {
        Map<String, String> data = new HashMap<>();
        data.put("offlineAccessPermitted", offlineAccessPermitted);
        data.put("alertUserOnOfflineAccessUpdate", alert);
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void serverLostWithoutOfflineAccessLogsOff() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        LibraryActivity library = (LibraryActivity) rule.signIn("alice", "secret", LibraryActivity.class);
        rule.gateway.stop();
        // The next app list fetch fails and brings up the network-lost dialog; with offline access
        // off, its button signs out and leads to the startup screen.
        library.triggerFetchAppList();

        rule.host.runUntil(NetworkLostDialogActivity.class, 20000);
        ShadowDialog.getLatestDialog().onBackPressed(); // back leaves the dialog up: only its button signs out
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Activity next = dismiss(NetworkLostDialogActivity.class, "you will be signed out");
        assertFalse(AWContainerApp.mSessionController.isSignedInOnline());
        assertEquals(StartupActivity.class, next.getClass());
    }

    @Test
    public void networkLostWithOfflineAccessThenPolicyTurnsItOff() throws Exception {
        // With default gateway settings, sign-in leads to PIN setup; cancelling it still reaches
        // the library.
        rule.signIn("alice", "secret", PinSetupActivity.class).findViewById(com.weldero.mobile.android.R.id.pin_setup_cancel_button).performClick();
        rule.host.runUntil(LibraryActivity.class, 20000);
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network and calls onLost on every registered callback, as a real loss
        // of the network would.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // With offline access allowed, the lost-network dialog only says the user is now working
        // offline, and the session stays signed in.
        assertEquals(LibraryActivity.class, dismiss(NetworkLostDialogActivity.class, "You are now working offline").getClass());
        assertTrue(AWContainerApp.mSessionController.isSignedInOnline());

        // Neither turning access off without an alert nor turning it on with an alert shows a
        // dialog; only off with an alert does, and the policy flag then reads false.
        push("false", "false");
        push("true", "true");
        assertEquals(LibraryActivity.class, rule.host.run(500).getClass());
        push("false", "true");
        assertEquals(LibraryActivity.class, dismiss(OfflineDisabledDialogActivity.class, "turned off by your administrator").getClass());
        assertFalse(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
    }
}
