/*
 * Starts the video activity with a "url" extra pointing at a file on the test gateway. It checks
 * that the WebView loaded exactly that URL with JavaScript enabled, and that the close button
 * destroys the WebView and finishes the activity.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C5: the video screen (AWPage "video") loads the URL it is given in its WebView; Close stops it and closes. */
@RunWith(RobolectricTestRunner.class)
public class Html5VideoTest {
    /**
     * Supplies both the running gateway, whose url() builds the clip address, and the host that
     * starts the activity.
     */
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void loadsTheVideoUrlAndCloses() throws Exception {
        String url = rule.gateway.url() + "/files/clip.mp4";
        Activity video = rule.host.start(new Intent(AppHost.app(), Html5Video.class).putExtra("url", url));
        WebView web = video.findViewById(R.id.video_webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        video.findViewById(R.id.video_close_button).performClick();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(video.isFinishing());
    }
}
