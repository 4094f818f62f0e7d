/*
 * Drives one whole session through the screens, clicking real views under Robolectric, and then
 * checks what the gateway's audit log recorded. Between steps the host in GatewayRule runs the
 * app, and runUntil waits until the named activity is in front or its limit runs out, then hands
 * that activity back for the next step. Each log entry is reduced to an
 * "eventType:username:details" string in arrival order, so the final assertion fixes both which
 * events were sent and their order.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.ServerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** S12: server change, failed and good sign-in, PIN set-up and logout each reach POST /v3/admin/audit. */
@RunWith(RobolectricTestRunner.class)
public class AuditRequestControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Always types the user id alice, so the two sign-in attempts differ only in the password.
     */
    private void signIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void sessionEventsAreAudited() throws Exception {
        rule.host.launch();
        Activity server = rule.host.runUntil(ServerActivity.class, 5000);
        ((EditText) server.findViewById(R.id.server_edit_text)).setText(rule.gateway.url());
        server.findViewById(R.id.server_save_button).performClick();
        Activity login = rule.host.runUntil(LoginActivity.class, 8000);
        // Lets the sign-in screen settle before its fields are filled.
        rule.host.run(300);
        signIn(login, "wrong");
        // Lets the refused attempt finish before the second click, so its entry is logged before
        // the successful sign-in.
        rule.host.run(2000);
        signIn(login, "secret");
        Activity setup = rule.host.runUntil(PinSetupActivity.class, 10000);
        // One digit goes in each field, so the six fields together give the PIN 777777.
        int[] fields = {R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6};
        for (int field : fields) {
            ((EditText) setup.findViewById(field)).setText("7");
        }
        setup.findViewById(R.id.pin_setup_save_button).performClick();
        Activity library = rule.host.runUntil(LibraryActivity.class, 8000);
        library.findViewById(R.id.side_nav_logout).performClick();
        // Logout is complete once the sign-in screen is back in front; only then is the log read.
        rule.host.runUntil(LoginActivity.class, 8000);

        List<String> events = new ArrayList<>();
        for (Map<String, Object> entry : rule.gateway.auditLog()) {
            // InstallApp entries are left out of the compared list, yet every entry, those
            // included, must carry the session's client id.
            if (!"InstallApp".equals(entry.get("eventType"))) {
                events.add(entry.get("eventType") + ":" + entry.get("username") + ":" + entry.get("details"));
            }
            assertEquals(AWContainerApp.mSessionController.getClientId(), entry.get("clientID"));
        }
        String device = "robolectric robolectric";
        // The LoginFailure entry has an empty username, which leaves two spaces in "for user  on";
        // the device text is the one the app builds under Robolectric.
        assertEquals("[ServerChange::Server changed: " + rule.gateway.url() + ", LoginFailure::Sign-in failed for user  on "
                + device + ", UserLogin:alice:User alice signed in on " + device
                + ", SettingUpdate:alice:Setting changed: offline PIN set up, UserLogout:alice:User alice signed out on "
                + device + "]", events.toString());
    }
}
