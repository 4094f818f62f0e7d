/*
 * Follows a component from the app's side. Installing hello is enough for greeter-lib to be
 * installed as well, so the test first waits for its installStatus to read "installed" and for its
 * index.html to exist. Through JsBridge on hello's web view it then runs the AWComponent actions
 * list, check and open, and runs close from the opened component's own view. The handle from open
 * is kept and awaited last, because the close data reaches it only after the component's activity
 * has been started and closed.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A8: components install by themselves after the list loads; an app lists, checks and opens one and gets its close data. */
@RunWith(RobolectricTestRunner.class)
public class ComponentInstallControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void componentInstallsItselfOpensFromAppAndAnswersBack() throws Exception {
        rule.installApp("hello");
        assertTrue(rule.host.runUntil(() -> "installed".equals(AWContainerApp.mComponentsListData.get("greeter-lib").installStatus), 30000));
        assertTrue(new File(AWContainerApp.mFileManager.getComponentContentsFolder("greeter-lib"), "index.html").isFile());

        AppViewActivity hello = rule.launchApp("hello");
        JsBridge app = JsBridge.of(rule.host, hello);
        // exec answers at once with a PluginResult whose message is JSON text.
        JSONArray list = new JSONArray(app.exec("AWComponent", "list", "[]").getMessage());
        assertEquals(1, list.length());
        assertEquals("greeter-lib", list.getJSONObject(0).getString("name"));
        assertEquals("Greeter", list.getJSONObject(0).getJSONObject("properties").getString("title"));
        assertEquals("1", app.exec("AWComponent", "check", "[\"greeter-lib\"]").getMessage());
        // check gives "1" for an installed component and "0" for hello, which is an app.
        assertEquals("0", app.exec("AWComponent", "check", "[\"hello\"]").getMessage());

        // Unlike exec, call returns a handle to an answer that is still pending; await at the end
        // collects it.
        String opened = app.call("AWComponent", "open", "[\"greeter-lib\",\"q1\"]");
        rule.host.runUntil(() -> rule.host.current() instanceof AppViewActivity
                && "greeter-lib".equals(((AppViewActivity) rule.host.current()).getAppName()), 30000);
        AppViewActivity component = (AppViewActivity) rule.host.current();
        GatewayRule.pageLoaded(JsBridge.webView(component));
        assertEquals("component", component.getType());
        // The second open argument, "q1", reaches the component as the data query parameter.
        assertTrue(shadowOf(JsBridge.webView(component)).getLastLoadedUrl()
                .endsWith("/components/greeter-lib/webapp/index.html?data=q1"));

        PluginResult closed = JsBridge.of(rule.host, component).exec("AWComponent", "close", "[{\"answer\":42}]");
        // getStatus returns an int, so it is compared with the ordinal of OK.
        assertEquals(PluginResult.Status.OK.ordinal(), closed.getStatus());
        PluginResult back = app.await(opened, 1, 30000);
        assertEquals(42, new JSONObject(back.getMessage()).getInt("answer"));
        // The same hello activity comes back to the front, not a new instance.
        assertSame(hello, rule.host.runUntil(AppViewActivity.class, 30000));
        assertTrue(component.isFinishing());
    }
}
