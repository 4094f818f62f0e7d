/*
 * Signs in through the login screen against GatewayRule's gateway. A right password lands on the
 * library with an online session, a gateway client bound to the user and the user's first name
 * loaded. A wrong one stays on the login screen with the credentials error, a LoginFailure audit
 * entry and no session.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** S3: name and password sign-in against the stand-in gateway opens the library; a wrong password shows the error. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void signInOpensLibrary() throws Exception {
        // With offline access off, sign-in goes straight to the library; in NetworkDialogsTest the
        // default settings lead to PIN setup instead.
        rule.gateway.set("offlineAccessPermitted", "false");
        Activity screen = rule.signIn("alice", "secret", LibraryActivity.class);
        assertTrue(String.valueOf(screen), screen instanceof LibraryActivity);
        assertTrue(AWContainerApp.mSessionController.isSignedInOnline());
        assertEquals("Alice", AWContainerApp.mUserData.firstName);
        // The session's client id must name a client the gateway knows, and that client belongs to
        // the signed-in user.
        Map<String, Object> client = rule.gateway.clients().get(AWContainerApp.mSessionController.getClientId());
        assertEquals("alice", client.get("user"));
    }

    @Test
    public void wrongPasswordShowsCredentialsErrorAndIsAudited() throws Exception {
        // Saves the gateway as the server, so the launched app reaches the login screen.
        rule.saveServer();
        rule.host.launch();
        Activity login = rule.host.runUntil(LoginActivity.class, 8000);
        rule.host.run(300);
        // The sign-in button starts disabled while the fields are empty.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());

        // the keyboard's Done with no password starts no sign-in
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        rule.host.run(2000);
        // An empty audit log shows that no sign-in request reached the gateway.
        assertTrue(rule.gateway.auditLog().isEmpty());

        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        rule.host.run(2000);
        assertTrue(AppHost.screenText(login).contains(login.getString(R.string.app_error_login_credentials)));
        assertFalse(login.isFinishing());
        assertEquals("LoginFailure", rule.gateway.auditLog().get(0).get("eventType"));
        assertTrue(rule.gateway.sessions().isEmpty());
    }
}
