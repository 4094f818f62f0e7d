/*
 * Plugs a custom web view into Cordova's system engine; every constructor hands its view and
 * preferences to the parent.
 */
package com.weldero.mobile.android.views;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class AWWebViewEngine extends SystemWebViewEngine {

    public AWWebViewEngine(Context context, CordovaPreferences preferences) {
        // Builds its own AWWebView from the context instead of taking one from the caller.
        this(new AWWebView(context), preferences);
    }

    public AWWebViewEngine(SystemWebView webView) {
        super(webView);
    }

    public AWWebViewEngine(SystemWebView webView, CordovaPreferences cordovaPreferences) {
        super(webView, cordovaPreferences);
    }
}
