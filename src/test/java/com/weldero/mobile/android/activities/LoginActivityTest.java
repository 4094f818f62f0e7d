package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S3: name and password sign-in against the stand-in gateway opens the library. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void signInOpensLibrary() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        Activity screen = rule.signIn("alice", "secret", LibraryActivity.class);
        assertTrue(String.valueOf(screen), screen instanceof LibraryActivity);
        assertTrue(AWContainerApp.mSessionController.isSignedInOnline());
        assertEquals("Alice", AWContainerApp.mUserData.firstName);
    }
}
