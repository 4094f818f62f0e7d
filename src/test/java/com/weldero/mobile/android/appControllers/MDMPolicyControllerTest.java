/*
 * Signs in while the gateway refuses both password storage and offline access. It checks the
 * policy model and that a canStorePassword preference was written, and then restarts the app.
 * After the restart both flags must still be false.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.activities.LibraryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MDM policy fetched at sign-in is what the app holds after a restart. */
@RunWith(RobolectricTestRunner.class)
public class MDMPolicyControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void refusedPasswordStorageStaysRefusedAfterRestart() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.gateway.set("canStorePassword", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        assertFalse(AWContainerApp.mMdmPolicyDataModel.canStorePassword);
        assertTrue(AWContainerApp.mPrefsController.hasPref("canStorePassword"));

        // No sign-in follows the restart, so the flags checked below are the ones the app holds
        // after starting again.
        rule.restart();
        assertFalse(AWContainerApp.mMdmPolicyDataModel.canStorePassword);
        assertFalse(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
    }
}
