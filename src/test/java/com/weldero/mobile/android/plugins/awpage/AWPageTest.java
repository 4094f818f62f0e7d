/*
 * Checks AWPage from a launched app. setPageUrl loads a URL into the app's web view, and
 * showModalExternalWebView opens an activity that loads a URL with extra headers.
 * showModalAppWebView opens a page of the app's own webapp in a modal activity whose plugins serve
 * the same app. Results are read through Robolectric shadows of the web views and through JsBridge
 * answers.
 */
package com.weldero.mobile.android.plugins.awpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** P13: setPageUrl loads a page in the app's view; the modals open, answer their action button and close. */
@RunWith(RobolectricTestRunner.class)
public class AWPageTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first and returns the first WebView in the tree, or null if there is none;
     * for a view that is not a group, the loop condition fails at once.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pageUrlAndExternalModal() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        assertEquals("No URL provided", js.exec("AWPage", "setPageUrl", "[]").getStrMessage());
        // From the main app view the action callback is refused with ERROR, while the same call
        // from the modal's bridge succeeds below.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                js.exec("AWPage", "setModalAppWebViewActionCallback", "[\"Save\"]").getStatus());

        String report = "https://reports.example.invalid/q3.html";
        assertEquals(PluginResult.Status.OK.ordinal(), js.exec("AWPage", "setPageUrl", "[\"" + report + "\"]").getStatus());
        ViewGroup page = JsBridge.webView(app);
        // The loaded URL is checked on the last child of the container that JsBridge.webView
        // returns.
        assertEquals(report, shadowOf((WebView) page.getChildAt(page.getChildCount() - 1)).getLastLoadedUrl());

        String help = "https://help.example.invalid/start";
        js.call("AWPage", "showModalExternalWebView",
                "[\"" + help + "\",\"Help\",\"Close\",{\"headers\":{\"X-Ticket\":\"t-1\"}}]");
        Activity modal = rule.host.runUntil(ModalExternalWebviewActivity.class, 5000);
        assertTrue(String.valueOf(modal), modal instanceof ModalExternalWebviewActivity);
        assertEquals("Help", text(modal, R.id.modal_page_title));
        WebView web = webViewIn(modal.getWindow().getDecorView());
        assertEquals(help, shadowOf(web).getLastLoadedUrl());
        // The headers object in the fourth argument reaches loadUrl as additional HTTP headers.
        assertEquals(Collections.singletonMap("X-Ticket", "t-1"), shadowOf(web).getLastAdditionalHttpHeaders());
    }

    @Test
    public void modalAppPageAnswersItsActionButtonAndCloses() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        // The cache is set from the main view so the modal can show that it reads the same app's
        // cache.
        js.exec("AWCache", "setAllCacheData", "[\"{\\\"n\\\":1}\"]");
        js.call("AWPage", "showModalAppWebView", "[\"detail.html?id=4\",\"Detail\",\"Done\"]");
        Activity front = rule.host.runUntil(ModalAppWebviewActivity.class, 5000);
        assertTrue(String.valueOf(front), front instanceof ModalAppWebviewActivity);
        ModalAppWebviewActivity modal = (ModalAppWebviewActivity) front;
        assertEquals("Detail", text(modal, R.id.modal_page_title));
        assertEquals("Done", text(modal, R.id.modal_close_button));
        SystemWebView view = (SystemWebView) ((ViewGroup) modal.findViewById(R.id.webview_container)).getChildAt(0);
        // The relative path is resolved under the app's installed webapp folder, and its query is
        // kept.
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl()
                .endsWith("/files/appworks/applications/apps/hello/webapp/detail.html?id=4"));

        // the modal's own plugins act for the same app
        JsBridge inModal = JsBridge.of(rule.host, view);
        String action = inModal.call("AWPage", "setModalAppWebViewActionCallback", "[\"Save\"]");
        // The short run lets the callback setup reach the UI before the button is checked.
        rule.host.run(200);
        assertEquals(View.VISIBLE, modal.getActionButton().getVisibility());
        assertEquals("Save", modal.getActionButton().getText().toString());
        modal.getActionButton().performClick();
        assertEquals(PluginResult.Status.OK.ordinal(), inModal.await(action, 1, 5000).getStatus());
        assertEquals("{\"n\":1}", inModal.exec("AWCache", "getAllCacheData", "[]").getStrMessage());
        // Header bar calls are refused from a modal and answer this message instead of a config.
        assertEquals("getHeader can only be used in main app view",
                inModal.exec("AWHeaderBar", "getHeader", "[]").getStrMessage());

        assertEquals(PluginResult.Status.OK.ordinal(), inModal.exec("AWPage", "closeModalAppWebView", "[]").getStatus());
        // Closing finishes the modal at once, and the app view returns to the front within five
        // seconds.
        assertTrue(modal.isFinishing());
        assertTrue(rule.host.runUntil(() -> rule.host.current() == app, 5000));
    }
}
