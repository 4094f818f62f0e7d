/*
 * Drives the AWAppManager plugin for the app "hello": it reads the name and version, flips the
 * first-run flag, checks the has-run list kept in preferences, then closes the app. It also checks
 * that two calls queued from a background thread each get their own answer by callback id once the
 * UI thread runs.
 */
package com.weldero.mobile.android.plugins.awappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P3: the app's name and version, its first-run flag, and closing the app. */
@RunWith(RobolectricTestRunner.class)
public class AWAppManagerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void nameVersionFirstRunAndClose() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        assertEquals("hello", js.exec("AWAppManager", "getAppName", "[]").getStrMessage());
        assertEquals("1.0.0", js.exec("AWAppManager", "getAppVersion", "[]").getStrMessage());

        // A freshly installed app starts as first-run; setAppHasRun records it in the
        // appsHasRunList preference asserted below.
        assertEquals("true", js.exec("AWAppManager", "isFirstRun", "[]").getMessage());
        js.exec("AWAppManager", "setAppHasRun", "[]");
        assertEquals("false", js.exec("AWAppManager", "isFirstRun", "[]").getMessage());
        assertEquals("false", js.exec("AWAppManager", "shouldClearCache", "[]").getMessage());
        js.exec("AWAppManager", "resetShouldClearCache", "[]");
        assertEquals("[\"hello\"]", AWContainerApp.mPrefsController.getPrefJSONArray("appsHasRunList", null).toString());

        // the JS bridge's thread makes two calls before the UI thread runs either; each gets its own answer
        String[] ids = new String[2];
        // js.call only queues a request and returns its callback id. Joining before awaiting makes
        // sure both calls are queued before either is answered.
        Thread bridge = new Thread(() -> {
            ids[0] = js.call("AWAppManager", "getAppVersion", "[]");
            ids[1] = js.call("AWAppManager", "isFirstRun", "[]");
        });
        bridge.start();
        bridge.join();
        assertEquals("1.0.0", js.await(ids[0], 1, 5000).getStrMessage());
        assertEquals("false", js.await(ids[1], 1, 5000).getMessage());

        // Closing must bring up LibraryActivity within five seconds and leave the app's activity
        // finishing.
        js.call("AWAppManager", "closeActiveApp", "[]");
        assertTrue(rule.host.runUntil(LibraryActivity.class, 5000) instanceof LibraryActivity);
        assertTrue(app.isFinishing());
    }
}
