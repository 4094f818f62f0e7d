package com.weldero.mobile.android.plugins.awbackbutton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P21: a back tap goes back in the app's page history, or answers the header's back callback when one is set. */
@RunWith(RobolectricTestRunner.class)
public class AWBackButtonTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void backTapGoesBackOrAnswersTheHeader() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        WebView page = JsBridge.webView(app);
        String index = page.getUrl();
        // the page moved on to a second page, as a link inside the app does
        shadowOf(page).pushEntryToHistory(index);
        shadowOf(page).pushEntryToHistory(index + "#orders");

        assertEquals(PluginResult.Status.OK.ordinal(), js.exec("AWBackButton", "backButtonTap", "[]").getStatus());
        assertEquals(index, page.getUrl());

        String header = js.call("AWHeaderBar", "setHeader", "[{\"title\":\"Orders\",\"backButtonVisible\":true,\"callback\":true}]");
        js.exec("AWBackButton", "backButtonTap", "[]");
        assertEquals("{\"title\":\"Orders\",\"backButtonVisible\":true,\"callback\":true,\"retain\":false}",
                js.results(header).get(0).getMessage());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }
}
