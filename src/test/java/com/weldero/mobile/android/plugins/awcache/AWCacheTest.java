/*
 * Drives the AWCache plugin for the app "hello" and checks both its answers and the preference
 * hello_CACHE. An empty read gives {}, a set string comes back as given, and clearing or setting
 * an empty string removes the preference.
 */
package com.weldero.mobile.android.plugins.awcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P2: the running app's cache string: set, read back, cleared; kept under the pref <app>_CACHE. */
@RunWith(RobolectricTestRunner.class)
public class AWCacheTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void cacheIsSetReadAndCleared() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        // With nothing stored, the read answers an empty JSON object rather than null.
        assertEquals("{}", js.exec("AWCache", "getAllCacheData", "[]").getStrMessage());

        // The argument is a JSON array holding one string that is itself JSON, so its quotes are
        // escaped twice, once for JSON and once for Java.
        js.exec("AWCache", "setAllCacheData", "[\"{\\\"draft\\\":\\\"Dear Bob\\\"}\"]");
        assertEquals("{\"draft\":\"Dear Bob\"}", js.exec("AWCache", "getAllCacheData", "[]").getStrMessage());
        assertEquals("{\"draft\":\"Dear Bob\"}", AWContainerApp.mPrefsController.getPrefString("hello_CACHE", null));

        js.exec("AWCache", "clearAllCacheData", "[]");
        assertEquals("{}", js.exec("AWCache", "getAllCacheData", "[]").getStrMessage());
        // Clearing removes the key itself rather than storing an empty value.
        assertFalse(AWContainerApp.mPrefsController.hasPref("hello_CACHE"));

        // an empty string clears as well
        js.exec("AWCache", "setAllCacheData", "[\"[1]\"]");
        js.exec("AWCache", "setAllCacheData", "[\"\"]");
        assertFalse(AWContainerApp.mPrefsController.hasPref("hello_CACHE"));
    }
}
