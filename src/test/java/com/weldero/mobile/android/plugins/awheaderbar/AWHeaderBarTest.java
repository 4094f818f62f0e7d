/*
 * Drives the AWHeaderBar plugin in a launched app. setHeader changes the visible title and the
 * config that getHeader reports, header buttons send their taps to the callback that set them, and
 * maskHeader shows the mask view. Each test calls start() first, then clicks views and lets the
 * host run briefly so that posted work finishes before results are read from the JsBridge.
 */
package com.weldero.mobile.android.plugins.awheaderbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** P8: the header config (title, back button, back callback), header buttons whose taps come back, the mask. */
@RunWith(RobolectricTestRunner.class)
public class AWHeaderBarTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Set by start(); tap and every plugin call need start() to have run first.
     */
    private AppViewActivity app;
    private JsBridge js;

    private void start() throws Exception {
        rule.installApp("hello");
        app = rule.launchApp("hello");
        js = JsBridge.of(rule.host, app);
    }

    /**
     * Clicks the view, runs the host for 200 ms so the click is handled, and returns all results
     * sent to callbackId so far, not just the new one; callers index into the whole list.
     */
    private List<PluginResult> tap(int viewId, String callbackId) throws Exception {
        app.findViewById(viewId).performClick();
        rule.host.run(200);
        return js.results(callbackId);
    }

    @Test
    public void headerConfigButtonsAndMask() throws Exception {
        start();
        assertEquals("Hello", ((TextView) app.findViewById(R.id.page_title)).getText().toString());
        String header = js.call("AWHeaderBar", "setHeader", "[{\"title\":\"Orders\",\"backButtonVisible\":true,\"callback\":true}]");
        rule.host.run(200);
        assertEquals("Orders", ((TextView) app.findViewById(R.id.page_title)).getText().toString());
        // getHeader adds retain as false when setHeader left it out, so the expected JSON includes
        // it.
        String config = "{\"title\":\"Orders\",\"backButtonVisible\":true,\"callback\":true,\"retain\":false}";
        assertEquals(config, js.exec("AWHeaderBar", "getHeader", "[]").getMessage());

        // the back tap answers the header callback once, then the back button is off
        List<PluginResult> back = tap(R.id.leftButtonOne, header);
        assertEquals(1, back.size());
        assertEquals(config, back.get(0).getMessage());
        assertEquals(config.replace("\"backButtonVisible\":true", "\"backButtonVisible\":false"),
                js.exec("AWHeaderBar", "getHeader", "[]").getMessage());

        String buttons = js.call("AWHeaderBar", "setHeaderButtons",
                "[[{\"function\":\"custom\",\"button\":3,\"image\":7},{\"function\":\"text\",\"button\":0,\"text\":\"Save\"}]]");
        rule.host.run(200);
        assertEquals(View.VISIBLE, app.findViewById(R.id.rightButtonTwo).getVisibility());
        assertEquals("Save", ((TextView) app.findViewById(R.id.leftTextButton)).getText().toString());
        assertEquals("3", tap(R.id.rightButtonTwo, buttons).get(0).getMessage());
        // The earlier tap on rightButtonTwo is already at index 0 of this callback's results, so
        // the text button's answer is at index 1.
        List<PluginResult> taps = tap(R.id.leftTextButton, buttons);
        assertEquals("0", taps.get(1).getMessage());
        assertTrue(taps.get(1).getKeepCallback());

        // an empty list gives the buttons back their own actions
        js.call("AWHeaderBar", "setHeaderButtons", "[[]]");
        rule.host.run(200);
        // After the empty list, tapping rightButtonTwo adds nothing to the buttons callback, so it
        // still holds only the two earlier taps.
        assertEquals(2, tap(R.id.rightButtonTwo, buttons).size());

        js.exec("AWHeaderBar", "maskHeader", "[true]");
        assertEquals(View.VISIBLE, app.findViewById(R.id.header_mask).getVisibility());
    }

    @Test
    public void retainedBackCallbackAnswersEachTap() throws Exception {
        start();
        String header = js.call("AWHeaderBar", "setHeader", "[{\"backButtonVisible\":true,\"callback\":true,\"retain\":true}]");
        rule.host.run(200);
        tap(R.id.leftButtonOne, header);
        // With retain set, the second tap still answers and the back button stays visible, unlike
        // the first test, where one tap turned it off.
        List<PluginResult> back = tap(R.id.leftButtonOne, header);
        assertEquals(2, back.size());
        assertTrue(back.get(1).getKeepCallback());
        assertTrue(back.get(1).getMessage().contains("\"backButtonVisible\":true"));
    }
}
