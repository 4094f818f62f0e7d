package com.weldero.mobile.android.plugins.awpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.Html5Video;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C5 from a running app: AWPage "video" opens the video screen on the URL; Close returns to the app. */
@RunWith(RobolectricTestRunner.class)
public class AWPageVideoTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void videoOpensTheUrlAndClosesBackToTheApp() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        String url = rule.gateway.url() + "/files/clip.mp4";

        PluginResult answer = JsBridge.of(rule.host, app).exec("AWPage", "video", "[\"" + url + "\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        Activity video = rule.host.runUntil(Html5Video.class, 10000);
        assertEquals(url, shadowOf((WebView) video.findViewById(R.id.video_webView)).getLastLoadedUrl());

        video.findViewById(R.id.video_close_button).performClick();
        assertTrue(rule.host.run(500) == app);
    }
}
