/*
 * Opens custom-scheme links the way Android would and follows where each one leads: into a running
 * or newly launched app, through sign-in, or into the saved server and user. The open helper
 * resolves the link through the manifest, starts the handler activity and checks its type. Each
 * test then checks that the handler finishes and that the launch URL, data or profile values
 * arrive through the app's AWLauncher calls or the saved server. The encode helper URL-encodes
 * values so that characters such as #, ?, + and % survive in the query.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.ServerController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** E2: links of the custom scheme hand their launch URL, data, profile or target app to the app. */
@RunWith(RobolectricTestRunner.class)
public class CustomURIHandlerActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** Opens the link as Android does: a VIEW intent resolved through the manifest's intent filters. */
    private Activity open(String link) throws Exception {
        // BROWSABLE is added and the resolved class is set explicitly, so the activity started is
        // the one the manifest's filters choose for a browser link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity handler = rule.host.start(view);
        assertTrue(handler instanceof CustomURIHandlerActivity);
        return handler;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Test
    public void signedInTargetOpensAppAndLaunchUrlReachesIt() throws Exception {
        rule.installApp("hello");
        Activity handler = open("welderoapp://open?target=hello");
        rule.host.runUntil(() -> rule.host.current() instanceof AppViewActivity, 20000);
        AppViewActivity app = (AppViewActivity) rule.host.current();
        assertEquals("hello", app.getAppName());
        assertTrue(handler.isFinishing());

        JsBridge bridge = JsBridge.of(rule.host, app);
        String listener = bridge.call("AWLauncher", "registerListener", "[]");
        // A second link carrying only a launch URL goes to the app already running. Its registered
        // listener receives the URL, and the app stays in front.
        handler = open("welderoapp://open?launchUrl=" + encode("#/items/7?view=full"));
        assertEquals("#/items/7?view=full", bridge.await(listener, 1, 20000).getStrMessage());
        assertTrue(handler.isFinishing());
        assertSame(app, rule.host.run(300));
    }

    @Test
    public void signedInLinkHandsTheRunningAppItsUrlAndData() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        // URLEncoder turns the + in q=a+b into %2B and the % in the data into %25, so both come
        // back literally when the app reads them.
        Activity handler = open("welderoapp://open?launchUrl=" + encode("#/task/9?q=a+b") + "&data=" + encode("{\"task\":9,\"done\":\"50%\"}"));
        assertTrue(handler.isFinishing());
        assertEquals("#/task/9?q=a+b", rule.exec(app, "AWLauncher", "getLaunchURL", "[]").getStrMessage());
        assertEquals("{\"task\":9,\"done\":\"50%\"}", rule.exec(app, "AWLauncher", "getLaunchData", "[]").getStrMessage());
    }

    @Test
    public void signedOutLinkIsKeptForTheApp() throws Exception {
        rule.saveServer();
        // The parameter here is launchurl in lower case, and the link is still kept for the app.
        Activity handler = open("welderoapp://open?launchurl=" + encode("#/inbox") + "&data=" + encode("{\"id\":42}"));
        Activity login = rule.host.runUntil(LoginActivity.class, 30000);
        assertTrue(handler.isFinishing());
        rule.host.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        rule.gateway.set("offlineAccessPermitted", "false");
        login.findViewById(R.id.login_button).performClick();
        rule.host.runUntil(LibraryActivity.class, 20000);

        // The app is installed only after sign-in, yet it still receives the URL and data the link
        // carried before login.
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        assertEquals("#/inbox", rule.exec(app, "AWLauncher", "getLaunchURL", "[]").getStrMessage());
        assertEquals("{\"id\":42}", rule.exec(app, "AWLauncher", "getLaunchData", "[]").getStrMessage());
    }

    @Test
    public void profileFillsOnlyEmptyServerAndUser() throws Exception {
        String profile = "{\"userName\":\"bob\",\"gatewayUrl\":\"" + rule.gateway.url() + "\"}";
        Activity handler = open("welderoapp://open?action=profile&data=" + encode(profile));
        Activity login = rule.host.runUntil(LoginActivity.class, 30000);
        assertTrue(handler.isFinishing());
        // The profile's gateway URL answers, so it is saved as the server, and the user field is
        // filled with bob.
        assertEquals(rule.gateway.url(), new ServerController().getServer());
        rule.host.run(300);
        assertEquals("bob", ((EditText) login.findViewById(R.id.login_userid)).getText().toString());

        // A second profile does not replace values already set, so the server and the username
        // stay as the first profile left them.
        open("welderoapp://open?action=profile&data=" + encode("{\"userName\":\"eve\",\"gatewayUrl\":\"http://127.0.0.1:1\"}"));
        assertEquals(rule.gateway.url(), new ServerController().getServer());
        assertEquals("bob", com.weldero.mobile.android.AWContainerApp.mSessionController.getUsername());
    }

    /** A profile's server is saved as the server screen saves one: only when it answers there. */
    @Test
    public void profileServerThatDoesNotAnswerIsNotSaved() throws Exception {
        String silent;
        // Port 0 lets the system pick a free port. The socket is closed before the port is used,
        // so nothing answers there.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            silent = "http://127.0.0.1:" + socket.getLocalPort();
        }
        open("welderoapp://open?action=profile&data=" + encode("{\"gatewayUrl\":\"" + silent + "\"}"));
        // With no server saved, the link leads to the server screen rather than to login.
        assertTrue(rule.host.runUntil(ServerActivity.class, 30000) instanceof ServerActivity);
        assertTrue(!new ServerController().isServerSet());
    }
}
