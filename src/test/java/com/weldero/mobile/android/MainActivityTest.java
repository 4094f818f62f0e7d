/*
 * Starts MainActivity in the app host and lets it run for 500 ms. It then finds the first WebView
 * in the window's view tree and checks the URL that view last loaded.
 */
package com.weldero.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E6: the plain Cordova activity loads config.xml's content page from the www assets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsContentPageOfConfig() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = (MainActivity) host.start(new Intent(AppHost.app(), MainActivity.class));
        host.run(500);
        WebView webView = find(activity.getWindow().getDecorView());
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // Opening and closing the asset shows that the page exists in the packaged www assets; a
        // missing file throws and fails the test.
        activity.getAssets().open("www/index.html").close();
    }

    /**
     * A depth-first search in child order that returns the first WebView it meets, or null when
     * the tree has none. A view that is not a ViewGroup ends the loop at once.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
