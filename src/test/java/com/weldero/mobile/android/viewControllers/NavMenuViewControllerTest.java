package com.weldero.mobile.android.viewControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S9: logout from the side menu ends the session at the gateway and locally, and the start begins again. */
@RunWith(RobolectricTestRunner.class)
public class NavMenuViewControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void logoutEndsSessionAndStartsAgain() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        Activity library = rule.signIn("alice", "secret", LibraryActivity.class);
        assertEquals(1, rule.gateway.sessions().size());
        // a menu item, not pressed, draws the configured item colour
        Drawable normal = library.findViewById(R.id.side_nav_logout).getBackground().getCurrent();
        assertEquals(AWContainerApp.appConfig.getSideMenuItemBG(), ((ColorDrawable) normal).getColor());

        library.findViewById(R.id.side_nav_logout).performClick();
        assertTrue(rule.host.runUntil(LoginActivity.class, 8000) instanceof LoginActivity);
        assertTrue(rule.gateway.sessions().isEmpty());
        assertFalse(AWContainerApp.mSessionController.isSessionValid());
        assertNull(AWContainerApp.mSessionController.getOtagToken());
        assertTrue(rule.gateway.auditLog().toString().contains("eventType=UserLogout"));
    }
}
