package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A6: an installed app runs in its AppViewActivityN with the Cordova web view and config.xml's plugins. */
@RunWith(RobolectricTestRunner.class)
public class AppViewActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void runsInstalledAppWithItsPlugins() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        assertTrue(app instanceof AppViewActivity1);
        assertTrue(shadowOf(JsBridge.webView(app)).getLastLoadedUrl()
                .endsWith("/files/appworks/applications/apps/hello/webapp/index.html"));

        PluginResult name = rule.exec(app, "AWAppManager", "getAppName", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), name.getStatus());
        assertEquals("hello", name.getStrMessage());

        // Cordova hears of the finished page: its plugins get onPageFinished
        List<String> heard = new ArrayList<>();
        app.getPluginManager().addService(new PluginEntry("Probe", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                heard.add(id);
                return null;
            }
        }));
        GatewayRule.pageLoaded(JsBridge.webView(app));
        assertTrue(heard.toString(), heard.contains("onPageFinished"));

        // Close in the side menu ends the app and shows the library again
        app.findViewById(R.id.side_nav_app_close).performClick();
        assertTrue(rule.host.runUntil(LibraryActivity.class, 30000) instanceof LibraryActivity);
        assertTrue(app.isFinishing());
        assertFalse(AWContainerApp.mLauncher.isRunning("hello"));
    }
}
