/*
 * Shows the page at the url extra in a WebView and lets its HTML5 video go full screen. When the
 * page asks for a custom view, myWebChromeClient hides the WebView and puts the video view into
 * customViewContainer, and onHideCustomView reverses this. mCustomView is the shared state that
 * tells the back key, onStop and the chrome client whether a video view is showing. A close button
 * appears on each touch and hides itself 3 seconds after the last one; pressing it destroys the
 * WebView and finishes.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weldero.mobile.android.R;

/**
 * This is the html5 video activity into which a movie (which is defined by the incoming url)
 * is played
 */
public class Html5Video extends Activity
{
    private WebView webView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View mCustomView;
    private myWebChromeClient mWebChromeClient;
    public static final String URL = "url";

    private Button mCloseButton;
    private Handler mHideCloseButtonHandler = null;
    private Runnable mHideCloseButtonRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_webview);

        //Retrieve the incoming url from the intent bundle
        String url = getIntent().getExtras().getString(URL);

        mCloseButton = (Button) findViewById(R.id.video_close_button);
        // Raised above its sibling views so the WebView and video container do not cover it.
        mCloseButton.bringToFront();
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeActivity();
            }
        });
        customViewContainer = (FrameLayout) findViewById(R.id.video_customViewContainer);
        webView = (WebView) findViewById(R.id.video_webView);
        myWebViewClient myWebViewClient = new myWebViewClient();
        webView.setWebViewClient(myWebViewClient);

        mWebChromeClient = new myWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);

        //Enable/disable web controls
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        //Go to the url load by webView
        webView.loadUrl(url);

        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                showCloseButton();
                // Returning false leaves the touch event to the WebView, so the page still scrolls
                // and its controls still respond.
                return false;
            }
        });
    }

    private void showCloseButton()
    {
        mCloseButton.setVisibility(View.VISIBLE);

        if (mHideCloseButtonRunnable == null)
        {
            mHideCloseButtonRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    hideCloseButton();
                }
            };
        }

        if(mHideCloseButtonHandler == null)
        {
            mHideCloseButtonHandler = new Handler();
        }

        // Removing the pending hide first restarts the 3000 ms countdown, so the button hides 3
        // seconds after the last touch, not the first.
        mHideCloseButtonHandler.removeCallbacks(mHideCloseButtonRunnable);
        mHideCloseButtonHandler.postDelayed(mHideCloseButtonRunnable, 3000);
    }

    private void hideCloseButton()
    {
        mCloseButton.setVisibility(View.GONE);

        mHideCloseButtonHandler.removeCallbacks(mHideCloseButtonRunnable);
    }

    private void closeActivity()
    {
        //Stop the video playing
        webView.destroy();
        finish();
    }

    private class myWebChromeClient extends WebChromeClient
    {
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
        {
            // The requested orientation is ignored, so both overloads take the same path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Only one custom view is shown at a time; a second request is dismissed at once
            // through its own callback.
            if (mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            // Kept so that onHideCustomView can tell the page the view was dismissed.
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            // Inflated once and reused for every later loading indicator.
            if (mVideoProgressView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(Html5Video.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView()
        {
            super.onHideCustomView();
            // Nothing to undo when no custom view is showing, so repeated hide calls do no harm.
            if (mCustomView == null)
                return;

            //Return to the html page
            webView.setVisibility(View.VISIBLE);
            //Hide the video player
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();

            // Clearing mCustomView ends the full-screen state that inCustomView reports.
            mCustomView = null;
        }
    }

    private class myWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public boolean inCustomView()
    {
        return (mCustomView != null);
    }

    public void hideCustomView()
    {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Forwarding the lifecycle lets the WebView pause its processing while the activity is in
        // the background and pick it up again in onResume.
        webView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Leaving the screen drops full-screen video, so the page is shown when the user returns.
        if (inCustomView())
        {
            hideCustomView();
        }
    }


    //Handle the back callback and use it to go back to the html page if we are playing a video
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first leaves full-screen video, then steps back through the web history, and only
        // then falls to the default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (inCustomView())
            {
                hideCustomView();
                return true;
            }

            if ((mCustomView == null) && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
