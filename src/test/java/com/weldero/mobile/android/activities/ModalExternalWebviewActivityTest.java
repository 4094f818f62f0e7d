package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S5: with the server's anonymous access and the app built for an anonymous user, the start signs in anonymously
 * (no sign-in screen, no session); a running app gets the anonymous mode and URL (AWAnonymous) and opens it in the
 * modal web view (AWPage).
 */
@RunWith(RobolectricTestRunner.class)
public class ModalExternalWebviewActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void anonymousStartOpensAnonymousUrl() throws Exception {
        rule.gateway.set("mode", "oauth");
        rule.gateway.set("supportsAnonymousAccess", "true");
        rule.gateway.set("offlineAccessPermitted", "false");
        AWContainerApp.appConfig.setIsAnonymousUser(true);
        AWContainerApp.appConfig.setAnonymousUrl(rule.gateway.url() + "/files/notes.txt");
        rule.saveServer();
        rule.host.launch();
        assertTrue(String.valueOf(rule.host.current()), rule.host.runUntil(LibraryActivity.class, 10000) instanceof LibraryActivity);
        assertEquals("anonymous", AWContainerApp.mSessionController.getLoginType());
        assertTrue(rule.gateway.sessions().isEmpty());

        // the running app asks for the anonymous URL (P20) and opens it in the modal web view (AWPage)
        rule.installApp("hello");
        JsBridge js = JsBridge.of(rule.host, rule.launchApp("hello"));
        assertEquals("true", js.exec("AWAnonymous", "isAnonymousMode", "[]").getMessage());
        String url = js.exec("AWAnonymous", "getAnonymousUrl", "[]").getStrMessage();
        js.call("AWPage", "showModalExternalWebView", new JSONArray().put(url).put("Welcome").toString());
        Activity modal = rule.host.runUntil(ModalExternalWebviewActivity.class, 10000);
        rule.host.run(500);
        WebView web = modal.findViewById(6); // the id the activity gives its web view
        assertEquals(rule.gateway.url() + "/files/notes.txt", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, modal.findViewById(R.id.modal_close_button).getVisibility());
        assertEquals(View.VISIBLE, modal.findViewById(R.id.modal_settings_button).getVisibility());
    }
}
