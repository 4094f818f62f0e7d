/*
 * Checks both modal web screens that a running app can open. The first test asks AWPage through
 * the JS bridge for a page of the app's own webapp folder, then opens an outside URL with a header
 * map. Each time it checks the loaded URL, the title and the close label, and that closing returns
 * to the same AppViewActivity. The second test sends notification broadcasts to an external modal
 * in anonymous mode and checks that only an open modal follows them to the URL in the message.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A7: a running app shows a page of its own or an outside URL (with headers) in a modal, and the modal closes. */
@RunWith(RobolectricTestRunner.class)
public class ModalAppWebviewActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Depth-first search that returns the first WebView found under a view, or null, so the
     * modals' WebView is looked up by type rather than by id.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop condition also checks the type, so a leaf view that is not a ViewGroup ends the
        // search with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void appPageAndOutsideUrlOpenInModalsAndClose() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");

        // the app asks for a page of its own, as its JS does through AWPage
        JsBridge.of(rule.host, app).call("AWPage", "showModalAppWebView", "[\"index.html?part=2\",\"Details\",\"Done\"]");
        // The arguments are the relative path, the title and the close label; the endsWith check
        // shows the path is resolved inside hello's webapp folder.
        ModalAppWebviewActivity modal = (ModalAppWebviewActivity) rule.host.runUntil(ModalAppWebviewActivity.class, 30000);
        ViewGroup container = (ViewGroup) modal.findViewById(R.id.webview_container);
        assertTrue(shadowOf(webView(container)).getLastLoadedUrl()
                .endsWith("/files/appworks/applications/apps/hello/webapp/index.html?part=2"));
        assertEquals("Details", ((TextView) modal.findViewById(R.id.modal_page_title)).getText());
        TextView close = (TextView) modal.findViewById(R.id.modal_close_button);
        assertEquals("Done", close.getText());
        close.performClick();
        assertTrue(rule.host.runUntil(AppViewActivity.class, 30000) == app);
        // Closing the modal also takes the WebView out of its container, leaving it empty.
        assertEquals(0, container.getChildCount());

        // an outside URL with the app's headers
        String url = rule.gateway.url() + "/files/terms.html";
        // The JSON object's entries are sent as extra HTTP headers with the page request, checked
        // below as a one-entry map.
        app.showModalExternalWebview(url, "Terms", "Back", new JSONObject("{\"X-Token\":\"t1\"}"));
        ModalExternalWebviewActivity external = (ModalExternalWebviewActivity) rule.host.runUntil(ModalExternalWebviewActivity.class, 30000);
        WebView page = webView(external.getWindow().getDecorView());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Token", "t1"), shadowOf(page).getLastAdditionalHttpHeaders());
        assertEquals("Terms", ((TextView) external.findViewById(R.id.modal_page_title)).getText());
        ((TextView) external.findViewById(R.id.modal_close_button)).performClick();
        assertTrue(rule.host.runUntil(AppViewActivity.class, 30000) == app);
        // Closing the external modal loads about:blank into its WebView.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void closedAnonymousModalNoLongerFollowsNotifications() throws Exception {
        // In anonymous mode the external modal listens for notification broadcasts.
        AWContainerApp.mSessionController.setLoginType("anonymous");
        Intent intent = new Intent(AWContainerApp.Application, ModalExternalWebviewActivity.class)
                .putExtra(ModalExternalWebviewActivity.URL, rule.gateway.url() + "/files/start.html");
        ModalExternalWebviewActivity modal = (ModalExternalWebviewActivity) rule.host.start(intent);
        WebView page = webView(modal.getWindow().getDecorView());

        Bundle push = new Bundle();
        // A push aimed at anonymous_user, whose message JSON carries a url that the open modal
        // then loads.
        push.putString("aw_target_app", "anonymous_user");
        push.putString("message", "{\"url\":\"" + rule.gateway.url() + "/files/news.html\"}");
        Intent received = new Intent("com.weldero.mobile.android.notification.received").putExtras(push);
        LocalBroadcastManager.getInstance(AWContainerApp.Application).sendBroadcast(received);
        rule.host.run(300);
        assertEquals(rule.gateway.url() + "/files/news.html", shadowOf(page).getLastLoadedUrl());

        // Once the modal has finished, the same broadcast must leave the page at the about:blank
        // loaded on close, which shows the modal stopped listening.
        modal.finish();
        rule.host.run(300);
        LocalBroadcastManager.getInstance(AWContainerApp.Application).sendBroadcast(received);
        rule.host.run(300);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }
}
