package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.cordova.engine.SystemWebView;

/**
 * The Cordova web view that AWWebViewEngine wraps, so the app's pages can be told apart from other
 * views in a container.
 */
public class AWWebView extends SystemWebView {

    public AWWebView(Context context) {
        super(context);
    }

    public AWWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
