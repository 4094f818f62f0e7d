package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S5: with the server's anonymous access and the app built for an anonymous user, the start signs in anonymously
 * (no sign-in screen, no session) and the anonymous URL opens in the modal web view as an app opens it.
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

        Intent open = new Intent(AppHost.app(), ModalExternalWebviewActivity.class)
                .putExtra(ModalExternalWebviewActivity.URL, AWContainerApp.appConfig.getAnonymousUrl());
        Activity modal = rule.host.start(open);
        rule.host.run(500);
        WebView web = modal.findViewById(6); // the id the activity gives its web view
        assertEquals(rule.gateway.url() + "/files/notes.txt", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, modal.findViewById(R.id.modal_close_button).getVisibility());
        assertEquals(View.VISIBLE, modal.findViewById(R.id.modal_settings_button).getVisibility());
    }
}
