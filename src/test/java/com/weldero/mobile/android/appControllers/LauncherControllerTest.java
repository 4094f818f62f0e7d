package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.AppViewActivity2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A6: each running app has its own AppViewActivityN; past the maximum the least recently used one is reused. */
@RunWith(RobolectricTestRunner.class)
public class LauncherControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private static String url(AppViewActivity app) {
        return shadowOf(JsBridge.webView(app)).getLastLoadedUrl();
    }

    @Test
    public void leastRecentlyUsedActivityIsReusedPastTheMaximum() throws Exception {
        AWContainerApp.appConfig.setMaxAllowedOpenApps(2);
        AWContainerApp.mLauncher.reset();
        rule.installApp("hello");
        rule.installApp("notes");
        rule.host.runUntil(() -> "installed".equals(AWContainerApp.mComponentsListData.get("greeter-lib").installStatus), 30000);

        AppViewActivity hello = rule.launchApp("hello");
        AppViewActivity notes = rule.launchApp("notes");
        assertSame(AppViewActivity1.class, hello.getClass());
        assertSame(AppViewActivity2.class, notes.getClass());
        assertSame(hello, rule.launchApp("hello"));

        // a third one takes the class of the least recently used app, notes, which stops running
        assertSame(notes, rule.launchApp("greeter-lib"));
        assertTrue(url(notes).endsWith("/components/greeter-lib/webapp/index.html"));
        assertFalse(AWContainerApp.mLauncher.isRunning("notes"));
        assertTrue(AWContainerApp.mLauncher.isRunning("hello"));

        // the component's activity, reused for an app, loads the app from the apps folder
        rule.launchApp("hello");
        assertSame(notes, rule.launchApp("notes"));
        assertEquals("app", notes.getType());
        assertTrue(url(notes).endsWith("/apps/notes/webapp/index.html"));
    }
}
