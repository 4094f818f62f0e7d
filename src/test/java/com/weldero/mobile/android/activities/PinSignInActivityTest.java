/*
 * Checks the offline PIN path. rule.signIn lands on PinSetupActivity, where six digits are typed
 * one per field and saved. The gateway is then stopped, and a restarted AppHost must route to
 * PinSignInActivity. A wrong PIN keeps that screen open with the incorrect-PIN error, and the
 * right one reaches LibraryActivity in state LOGGEDINOFFLINE.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S6: the PIN set up after an online sign-in signs in offline when the server can't be reached; a wrong PIN is refused. */
@RunWith(RobolectricTestRunner.class)
public class PinSignInActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Puts character i of pin into fields[i], so pin needs at least as many characters as there
     * are fields or substring throws. Example: "135790" over six fields types 1, 3, 5, 7, 9, 0.
     */
    private static void type(Activity screen, String pin, int... fields) {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void pinSetUpOnlineSignsInOffline() throws Exception {
        Activity setup = rule.signIn("alice", "secret", PinSetupActivity.class);
        type(setup, "135790", R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6);
        setup.findViewById(R.id.pin_setup_save_button).performClick();
        assertTrue(rule.host.runUntil(LibraryActivity.class, 8000) instanceof LibraryActivity);

        // With the gateway stopped the restarted app cannot reach the server, and this test
        // expects it to offer the PIN screen.
        rule.gateway.stop();
        AppHost later = rule.restart();
        later.launch();
        Activity pin = later.runUntil(PinSignInActivity.class, 10000);
        assertTrue(pin + AppHost.screenText(pin), pin instanceof PinSignInActivity);
        int[] fields = {R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4, R.id.signin_pin_5, R.id.signin_pin_6};
        // Differs from the saved PIN only in its last digit.
        type(pin, "135791", fields);
        pin.findViewById(R.id.pin_signin_button).performClick();
        later.run(500);
        assertTrue(AppHost.screenText(pin).contains(pin.getString(R.string.app_error_incorrect_pin)));
        assertFalse(pin.isFinishing());

        type(pin, "135790", fields);
        pin.findViewById(R.id.pin_signin_button).performClick();
        assertTrue(String.valueOf(later.current()), later.runUntil(LibraryActivity.class, 8000) instanceof LibraryActivity);
        assertEquals(SessionController.SessionState.LOGGEDINOFFLINE, AWContainerApp.mSessionController.getSessionState());
    }
}
