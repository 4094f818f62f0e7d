/*
 * Checks how AWLauncher receives deep links while an app runs. Links with the plugin's custom
 * scheme are opened the way Android routes them from outside. The test then reads the launch URL
 * or launch data, clears it, and counts what the registered listener heard. The listener is
 * registered before the first link, so both links reach it.
 */
package com.weldero.mobile.android.plugins.awlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** P9: the launch URL and data a deep link brings, read and cleared; the custom scheme; the deep-link listener. */
@RunWith(RobolectricTestRunner.class)
public class AWLauncherTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** Opens a link as another app or the browser does: Android picks the activity from the manifest. */
    private void openLink(String uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The package manager picks the activity whose manifest filter matches the link, and the
        // class name makes the start explicit; if no filter matches, info is null and the test
        // fails here.
        ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(view, 0);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        rule.host.start(view);
    }

    /**
     * getStatus returns the status ordinal, so errors are compared as ints.
     */
    private static int error() {
        return PluginResult.Status.ERROR.ordinal();
    }

    @Test
    public void deepLinkReachesTheRunningApp() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        String scheme = js.exec("AWLauncher", "getCustomScheme", "[]").getStrMessage();
        assertEquals("welderoapp", scheme);
        assertEquals(error(), js.exec("AWLauncher", "getLaunchURL", "[]").getStatus());
        String listener = js.call("AWLauncher", "registerListener", "[]");

        String target = "https://orders.example.invalid/orders/7?tab=notes";
        // The target is URL-encoded into the launchUrl parameter so that its own ? and = survive;
        // the listener and getLaunchURL both return it decoded.
        openLink(scheme + "://open?launchUrl=" + URLEncoder.encode(target, "UTF-8"));
        PluginResult heard = js.await(listener, 1, 5000);
        assertEquals(target, heard.getStrMessage());
        assertTrue(heard.getKeepCallback());
        assertEquals(target, js.exec("AWLauncher", "getLaunchURL", "[]").getStrMessage());
        js.exec("AWLauncher", "clearLaunchURL", "[]");
        PluginResult none = js.exec("AWLauncher", "getLaunchURL", "[]");
        assertEquals(error(), none.getStatus());
        assertEquals("No launch url", none.getStrMessage());

        openLink(scheme + "://open?target=hello&data=" + URLEncoder.encode("{\"order\":7}", "UTF-8"));
        assertEquals("{\"order\":7}", js.exec("AWLauncher", "getLaunchData", "[]").getStrMessage());
        js.exec("AWLauncher", "clearLaunchData", "[]");
        assertEquals("No launch data", js.exec("AWLauncher", "getLaunchData", "[]").getStrMessage());
        // There is one listener result per link: the data link also reached the kept callback.
        assertEquals(2, js.results(listener).size());
    }
}
