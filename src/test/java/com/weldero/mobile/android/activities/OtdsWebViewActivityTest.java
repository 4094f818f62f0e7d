package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * S4: OAuth sign-in through the login page (the stand-in in oauth mode, with a one-letter client id): the page's
 * redirect to the custom scheme goes to the app's WebViewClient, which exchanges the code; a later start signs in
 * silently with the stored refresh token (one with "+", "/" and "=", as issued tokens often are).
 */
@RunWith(RobolectricTestRunner.class)
public class OtdsWebViewActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** What the browser does with the login page: posts its form and gets the redirect back. */
    private String postLoginForm(String pageUrl, String user, String password) throws Exception {
        Uri page = Uri.parse(pageUrl);
        String form = "response_type=code&client_id=" + URLEncoder.encode(page.getQueryParameter("client_id"), "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")
                + "&username=" + user + "&password=" + password;
        HttpURLConnection post = (HttpURLConnection) new URL(rule.gateway.url() + page.getPath()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    @Test
    public void codeRedirectSignsInAndLaterStartRefreshesSilently() throws Exception {
        rule.gateway.set("mode", "oauth");
        rule.gateway.set("clientId", "c");
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.saveServer();
        rule.host.launch();
        Activity otds = rule.host.runUntil(OtdsWebViewActivity.class, 8000);
        WebView web = otds.findViewById(R.id.webview);
        String redirect = postLoginForm(shadowOf(web).getLastLoadedUrl(), "alice", "secret");
        assertTrue(redirect, redirect.startsWith("welderoapp://?action=auth&method=oauth2&code="));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        assertTrue(String.valueOf(rule.host.current()), rule.host.runUntil(LibraryActivity.class, 10000) instanceof LibraryActivity);
        assertEquals("alice", AWContainerApp.mSessionController.getUsername());
        String firstToken = AWContainerApp.mSessionController.getAccessToken();
        assertEquals(firstToken, rule.gateway.sessions().get(0).accessToken);

        rule.issueRefreshToken("r+Fresh/Token=="); // the form body must keep "+", "/" and "="
        AppHost later = rule.restart();
        later.launch();
        assertTrue(String.valueOf(later.current()), later.runUntil(LibraryActivity.class, 10000) instanceof LibraryActivity);
        assertTrue(AWContainerApp.mSessionController.isOAuthSession() && AWContainerApp.mSessionController.isSignedInOnline());
        assertEquals(rule.gateway.sessions().get(0).accessToken, AWContainerApp.mSessionController.getAccessToken());
        assertTrue(!firstToken.equals(AWContainerApp.mSessionController.getAccessToken()));
    }
}
