/*
 * Exercises the AWAuth plugin against the local gateway from GatewayRule in several cases. A valid
 * session answers the gateway URL, online state, auth data and SSO ticket. A forced or expired
 * session renews with the kept password, and without a kept password the login screen appears. An
 * OAuth session gets its ticket from a token exchange. The helpers start a running app, unwrap
 * authData, and find the gateway session that matches a token the app reports.
 */
package com.weldero.mobile.android.plugins.awauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.appControllers.SessionController;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import gateway.Session;

/** P1: the gateway, the online state, the session's auth data (re-authenticating when needed), the SSO ticket. */
@RunWith(RobolectricTestRunner.class)
public class AWAuthTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Set by run, which each test calls before using the bridge.
     */
    private AppViewActivity app;
    private JsBridge js;

    /**
     * The steps run in this order: install, launch, then bind the bridge, which needs the launched
     * activity.
     */
    private void run(String name) throws Exception {
        rule.installApp(name);
        app = rule.launchApp(name);
        js = JsBridge.of(rule.host, app);
    }

    private static JSONObject authData(PluginResult result) throws Exception {
        // When the status is not OK, the plugin's message becomes the failure text, so an error
        // answer shows why.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getJSONObject("authData");
    }

    /** The stand-in's session that the app holds. */
    private Session session(String field, String value) throws Exception {
        // Reads the named public field of each Session reflectively, so one helper can match on
        // otagToken or accessToken. The first session whose field equals value is returned.
        for (Session s : rule.gateway.sessions()) {
            if (value.equals(Session.class.getField(field).get(s))) {
                return s;
            }
        }
        throw new AssertionError("no session with " + field + " " + value);
    }

    private Activity signInOnLoginScreen() throws Exception {
        // Waits up to 8 s for the login screen, then runs 300 ms more so its views are ready
        // before typing. It then uses the activity that run(300) returns.
        Activity login = rule.host.runUntil(LoginActivity.class, 8000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        login = rule.host.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void eachCallAnswersFromTheValidSession() throws Exception {
        run("hello");
        // All four calls are queued before any await lets them run, so they are answered together
        // from one session.
        String gateway = js.call("AWAuth", "gateway", "[]");
        String online = js.call("AWAuth", "online", "[]");
        String auth = js.call("AWAuth", "authenticate", "[]");
        String ticket = js.call("AWAuth", "otdsssoticket", "[]");

        assertEquals(rule.gateway.url(), js.await(gateway, 1, 10000).getStrMessage());
        assertEquals("true", js.await(online, 1, 10000).getMessage());
        JSONObject data = authData(js.await(auth, 1, 10000));
        // The token in authData picks out the gateway's session, whose fields the following
        // assertions compare against.
        Session session = session("otagToken", data.getString("otagtoken"));
        assertEquals("alice", session.user);
        assertEquals(session.otdsTicket, data.getString("otdsticket"));
        assertEquals(session.otdsTicket, js.await(ticket, 1, 10000).getStrMessage());
        assertEquals("Alice", data.getString("firstName"));
        assertEquals("alice@example.invalid", data.getString("email"));
        assertEquals("alice", data.getString("userId"));
        assertEquals(session.clientId, data.getString("clientId"));
        assertEquals(rule.gateway.url(), data.getString("gatewayUrl"));
        assertEquals("normal", data.getString("loginType"));
        assertEquals(session.otagToken, data.getJSONObject("authorizationHeader").getString("otagtoken"));
        assertTrue(data.getString("sharedDocumentUrl").endsWith("/app_data/hello"));
        // authenticate answers exactly once for its callback, with no extra or repeated result.
        assertEquals(1, js.results(auth).size());
    }

    @Test
    public void forcedAndExpiredSessionsSignInAgainWithTheKeptPassword() throws Exception {
        run("hello");
        String first = AWContainerApp.mSessionController.getOtagToken();
        // Sessions the gateway issues from now on last two seconds.
        rule.gateway.set("sessionSeconds", "2");

        // The argument true forces a new sign-in even though the session is still valid, so the
        // token must differ from the first.
        String forced = authData(js.exec("AWAuth", "authenticate", "[true]")).getString("otagtoken");
        assertNotEquals(first, forced);
        assertEquals("alice", session("otagToken", forced).user);

        // Waits up to 15 s for the short session to lapse. A plain authenticate must then sign in
        // again by itself, without leaving the app.
        assertTrue(rule.host.runUntil(() -> !AWContainerApp.mSessionController.isSessionValid(), 15000));
        String renewed = authData(js.exec("AWAuth", "authenticate", "[]")).getString("otagtoken");
        assertNotEquals(forced, renewed);
        assertEquals("alice", session("otagToken", renewed).user);
        assertTrue(rule.host.current() == app);
    }

    @Test
    public void withoutAKeptPasswordTheLoginScreenSignsInAgain() throws Exception {
        // With canStorePassword false no password is kept, so a forced sign-in has to go through
        // the login screen.
        rule.gateway.set("canStorePassword", "false");
        run("hello");
        String cancelled = js.call("AWAuth", "authenticate", "[true]");
        Activity login = rule.host.runUntil(LoginActivity.class, 8000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        // Backing out of the login screen answers the waiting call with ERROR and this fixed
        // message, and returns to the app.
        login.onBackPressed();
        PluginResult refused = js.await(cancelled, 1, 10000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("Unable to authenticate user.", refused.getStrMessage());
        assertTrue(rule.host.runUntil(() -> rule.host.current() == app, 5000));

        // On the second attempt the credentials are typed in, and the answer's token must be the
        // controller's current one.
        String signedIn = js.call("AWAuth", "authenticate", "[true]");
        signInOnLoginScreen();
        JSONObject data = authData(js.await(signedIn, 1, 20000));
        assertEquals(AWContainerApp.mSessionController.getOtagToken(), data.getString("otagtoken"));
        assertEquals("alice", session("otagToken", data.getString("otagtoken")).user);
        assertTrue(rule.host.runUntil(() -> rule.host.current() == app, 5000));
    }

    /** OAuth sign-in as the login page does it in a browser: the form post, then the redirect to the app's scheme. */
    private void signInWithOAuth() throws Exception {
        // OAuth mode without offline access. saveServer followed by launch restarts the host
        // against the gateway, which must show OtdsWebViewActivity.
        rule.gateway.set("mode", "oauth");
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.saveServer();
        rule.host.launch();
        Activity page = rule.host.runUntil(OtdsWebViewActivity.class, 10000);
        rule.host.run(300);
        WebView web = (WebView) page.findViewById(R.id.webview);
        String loginUrl = shadowOf(web).getLastLoadedUrl();
        Uri query = Uri.parse(loginUrl);
        // Every query parameter of the login URL is echoed in the form body, URL-encoded, after
        // the credentials.
        StringBuilder form = new StringBuilder("username=alice&password=secret");
        for (String key : query.getQueryParameterNames()) {
            form.append('&').append(key).append('=').append(URLEncoder.encode(query.getQueryParameter(key), "UTF-8"));
        }
        // Posts to the URL without its query and keeps redirects off, so the 302's Location can be
        // handed to the WebView client as a browser would.
        HttpURLConnection post = (HttpURLConnection) new URL(loginUrl.substring(0, loginUrl.indexOf('?'))).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location"));
        // The sign-in is complete once the library screen appears.
        assertTrue(rule.host.runUntil(LibraryActivity.class, 15000) instanceof LibraryActivity);
    }

    @Test
    public void oauthSessionGetsItsTicketFromTheTokenEndpoint() throws Exception {
        signInWithOAuth();
        run("hello");
        SessionController sessions = AWContainerApp.mSessionController;
        rule.issueRefreshToken("r+Fresh/Token=="); // the form body must keep "+", "/" and "="
        // Captured before the ticket request so the exchange's new refresh token can be told
        // apart.
        String refreshBefore = sessions.getRefreshToken();

        String ticket = js.exec("AWAuth", "otdsssoticket", "[]").getStrMessage();
        Session session = session("accessToken", sessions.getAccessToken());
        // the exchange (scope otdsssoticket) hands out a new refresh token, which the app keeps
        assertNotEquals(refreshBefore, sessions.getRefreshToken());
        assertEquals(session.refreshToken, sessions.getRefreshToken());
        // The ticket is a value distinct from the access token.
        assertNotEquals(session.accessToken, ticket);
        // A second request returns the same ticket and leaves the refresh token as the gateway's
        // session holds it.
        assertEquals(ticket, js.exec("AWAuth", "otdsssoticket", "[]").getStrMessage());
        assertEquals(session.refreshToken, sessions.getRefreshToken());

        JSONObject data = authData(js.exec("AWAuth", "authenticate", "[]"));
        assertEquals(ticket, data.getString("otdsticket"));
        assertEquals("oauth2", data.getString("loginType"));
        // An OAuth session puts a Bearer Authorization header in authData instead of an otagtoken
        // header.
        assertEquals("Bearer " + session.accessToken, data.getJSONObject("authorizationHeader").getString("Authorization"));
    }

    /** Signing in again from a running app sets the kept two-factor cookie beside the page's other cookies. */
    @Test
    public void oauthSignInAgainFromAnAppRestoresTheTwoFactorCookie() throws Exception {
        // No kept password, so the forced authenticate below reopens the sign-in page.
        rule.gateway.set("canStorePassword", "false");
        signInWithOAuth();
        run("hello");
        CookieManager cookies = CookieManager.getInstance();
        // lang=en is a cookie the page already has; 2factorCookie holds the name=value pair that
        // signing in again must set.
        cookies.setCookie(rule.gateway.url(), "lang=en");
        AWContainerApp.mPrefsController.setPrefString("2factorCookie", "OTDSAUTHCOOKIE=abc");
        js.call("AWAuth", "authenticate", "[true]");
        Activity page = rule.host.runUntil(OtdsWebViewActivity.class, 8000);
        // The cookies are read for the exact URL the page loaded.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(cookies.getCookie(url), cookies.getCookie(url).contains("OTDSAUTHCOOKIE=abc"));
    }

    @Test
    public void ticketRequestToAGoneServerAnswersWhyItFailed() throws Exception {
        signInWithOAuth();
        run("hello");
        // Stopping the gateway makes the ticket request fail at the connection.
        rule.gateway.stop();
        PluginResult failed = js.exec("AWAuth", "otdsssoticket", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        // The error text must name a specific cause, not HttpRequestResult.UNKNOWN_ERROR.
        assertNotEquals(HttpRequestResult.UNKNOWN_ERROR, failed.getStrMessage());
    }
}
