/*
 * Runs installed apps inside the app view activity. The first test launches one app and checks the
 * page it loaded, a plugin call, that plugins hear of the finished page, and that the side menu's
 * close returns to the library. The second test limits open apps to one, so a second app reuses
 * the first app's activity. It then checks that the first app's listener, acknowledgements and
 * realm data do not carry over to the second app.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.Notify;
import com.weldero.mobile.android.R;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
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
        // Status is compared by ordinal because Cordova's PluginResult.getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), name.getStatus());
        assertEquals("hello", name.getStrMessage());

        // Cordova hears of the finished page: its plugins get onPageFinished
        List<String> heard = new ArrayList<>();
        // A probe plugin is registered on the live plugin manager and records every message id it
        // is sent, so the page-loaded call can be checked for onPageFinished.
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

    @Test
    public void anotherAppInTheSameActivityGetsItsOwnNotificationsAndRealm() throws Exception {
        // one activity class for all apps, so a second app takes over the first one's activity
        AWContainerApp.appConfig.setMaxAllowedOpenApps(1);
        AWContainerApp.mLauncher.reset();
        rule.installApp("hello");
        rule.installApp("notes");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        // The listener, the push setting and the realm object are all set up under hello, so each
        // check below can show that none of them reaches notes.
        String listener = js.call("AWNotificationManager", "openListener", "[true]");
        js.call("AWNotificationManager", "enablePushNotifications", "[true]");
        js.answer("AWRealm", "create_object", "['Tag']");
        long seq = rule.gateway.notify("alice", "notes", "Review", "Two comments");
        Notify.poll(rule.host);

        // The notes event's bundle is passed as launch extras, as when an app is opened from a
        // notification.
        AWContainerApp.mLauncher.launchApp(app, "notes", AWContainerApp.mNotificationsData.get(seq).toBundle(), null);
        rule.host.run(500);
        assertTrue(rule.host.current() == app && "notes".equals(app.getAppName()));
        GatewayRule.pageLoaded(JsBridge.webView(app));
        // A push for notes arrives after its page has loaded. The notes page must get the queued
        // notification by asking for it, and nothing may come through hello's listener.
        Notify.push("aw_target_app", "notes", "seqNo", "30", "message", "m1");
        rule.host.run(1000);
        // neither the opening notification nor the push went to the first app's page
        assertEquals(0, js.results(listener).size());
        assertTrue(rule.gateway.acknowledgements().isEmpty());
        JSONArray queued = new JSONArray(js.exec("AWNotificationManager", "getPushNotifications", "[true]").getMessage());
        assertEquals("Two comments", queued.getJSONObject(0).getString("body"));
        assertEquals("[]", js.answer("AWRealm", "get_all_object_names", "[]"));
    }
}
