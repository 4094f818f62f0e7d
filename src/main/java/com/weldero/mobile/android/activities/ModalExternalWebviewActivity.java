/*
 * Shows one web page in a modal with a gradient header that slides away as the page scrolls.
 * onCreate reads the URL, title, close label, JSON headers and an opening notification from the
 * intent, then setupUI builds the header, the settings button and the WebView in that order,
 * because the scroll callback reuses the header params captured by setupHeader. For anonymous
 * logins, a local broadcast receiver reloads the WebView with the URL carried by notifications
 * aimed at anonymous users. A settings result of RESULT_OK logs off and restarts at
 * StartupActivity, and finish tears down the WebView and receiver.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.CustomWebView;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.viewControllers.LayoutController;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used to launch external url in a WebView within a modal activity.
 */
public class ModalExternalWebviewActivity extends Activity {

    /**
     * Tag for DebugLog messages; the notification traces log under their own tag instead.
     */
    private static String TAG = "ModalExternalWebviewActivity";

    /**
     * Intent extra keys read by getIntentParameters; HEADERS holds a JSON object string whose
     * members become HTTP request headers.
     */
    public static final String URL = "url";
    public static final String HEADERS = "headers";
    public static final String TITLE = "title";
    public static final String CLOSE_TITLE = "closeTitle";

    /**
     * Key looked up in a notification message's JSON, such as {"url": "..."}, to find the page to
     * open.
     */
    public static final String URL_PROPERTY = "url";

    /**
     * Filled from the launching intent before setupUI runs; setupHeader shortens mTitle in place
     * to at most 21 characters.
     */
    private String mWebviewUrl;
    private String mTitle;
    private String mCloseTitle;
    /**
     * Stays null when the extra is missing or is not valid JSON, which sends setupWebView down the
     * plain-load path.
     */
    private JSONObject mHeaders;

    private CustomWebView mWebView;

    /**
     * The header's own LayoutParams object, captured in setupHeader and changed by moveHeaderView;
     * its topMargin runs from -height (hidden) to 0 (fully shown).
     */
    private LinearLayout.LayoutParams mHeaderParams;

    /**
     * Created and registered only for anonymous logins; finish unregisters it when it is non-null.
     */
    private BroadcastReceiver mPushNotificationReceiver = null;
    /**
     * Notification matched by seqNo from the intent's notify_bundle; when set, the url in its
     * message takes precedence over the intent URL.
     */
    private NotificationDataModel mOpeningNotification = null;

    /**
     * Gradient start and end colours from the app config, applied to the header background in
     * setupHeader.
     */
    public int mStartColor = 0;
    public int mEndColor = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock to portrait if rotation is not allowed for this device type
        if( getResources().getBoolean(R.bool.isTablet) && !AWContainerApp.appConfig.getAllowRotationTablet() ) {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else if( !getResources().getBoolean(R.bool.isTablet) && !AWContainerApp.appConfig.getAllowRotationPhone() ){
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        Intent launchIntent = getIntent();
        // Must run before setupUI, since the title, close label, URL, headers and opening
        // notification are all read there.
        getIntentParameters(launchIntent);

        setupUI();

        // Runs after setupUI so the receiver captures the created WebView rather than null; the
        // receiver argument is null here, and setupNotifications stores the new receiver in the
        // field itself.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            setupNotifications(mPushNotificationReceiver, mWebView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Will make sure the tray notifications are removed
        // in case new receievd
        clearTrayNotifications();
    }

    /**
     * Extracts webview's url and headers given by the launching intent.
     * @param launchIntent
     */
    private void getIntentParameters(Intent launchIntent) {
        // The intent must carry extras: getExtras() returns null for an intent with none, and the
        // getString calls below would then throw.
        Bundle extras = launchIntent.getExtras();
        mWebviewUrl = extras.getString(URL, null);
        mTitle = extras.getString(TITLE, null);
        mCloseTitle = extras.getString(CLOSE_TITLE, null);

        String headersStr = extras.getString(HEADERS, null);
        if (headersStr != null) {
            try {
                // A malformed headers string is only logged, leaving mHeaders null.
                mHeaders = new JSONObject(headersStr);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }

        // The notification is looked up by its seqNo string in the app-wide
        // AWContainerApp.mNotificationsData; a missing list or missing seqNo leaves
        // mOpeningNotification null.
        Bundle notifyBundle = launchIntent.getBundleExtra("notify_bundle");
        if (notifyBundle != null) {
            Log.d("NOTIFICATION_DEBUG", "There is a Notification");
            if (AWContainerApp.mNotificationsData == null) {
                Log.d("NOTIFICATION_DEBUG", "AWContainerApp.mNotificationsData is null");
            } else {
                mOpeningNotification = getNotificationBySeqNo(notifyBundle.getString("seqNo"), AWContainerApp.mNotificationsData);
            }
            if (mOpeningNotification != null) {
                Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);
            }
        } else {
            Log.d("NOTIFICATION_DEBUG", "There is not a Notification");
        }
    }

    /**
     * Searche for the notification to be showed
     * @param seqNoStr
     * @param notifications
     * @return
     */
    public NotificationDataModel getNotificationBySeqNo(String seqNoStr, NotificationsListDataModel notifications) {
        Log.d("NOTIFICATION_DEBUG", String.valueOf(seqNoStr));
        if (seqNoStr == null) {
            return null;
        }

        if (notifications == null) {
            return null;
        }

        // The seqNo must be a decimal long such as "42"; otherwise Long.parseLong throws
        // NumberFormatException, and nothing on this path catches it.
        long seqNo = Long.parseLong(seqNoStr);
        return notifications.get(seqNo);
    }

    /**
     * Setups the modal UI.
     */
    private void setupUI() {

        // setContentView comes first because every setup step below finds its views in this
        // layout.
        setContentView(R.layout.modal_webview);

        // setupHeader runs before setupWebView so that mHeaderParams exists by the time the scroll
        // callback can call moveHeaderView.
        setupHeader();
        setupAnonymousUI();
        setupWebView();
    }

    /**
     * Setups the anonymous UI
     */
    private void setupAnonymousUI(){

        ImageButton settingsButton = (ImageButton)findViewById(R.id.modal_settings_button);

        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            // set the color of the settings for the anonymous login
            final LayoutController.ForegroundColor headerFGType = (AWContainerApp.appConfig.getHeaderFG().equals("black")) ? LayoutController.ForegroundColor.BLACK : LayoutController.ForegroundColor.WHITE;
            // Any header foreground other than "black" gets the white sprocket, matching the text
            // colour chosen in setupHeader.
            settingsButton.setImageResource(headerFGType == LayoutController.ForegroundColor.BLACK ? R.drawable.sprocket : R.drawable.sprocket_white);
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent startSettings = new Intent(ModalExternalWebviewActivity.this, SettingsActivity.class);
                    // SETTINGS_REQUEST is matched in onActivityResult, where RESULT_OK logs the
                    // user off.
                    startActivityForResult(startSettings, SessionController.SETTINGS_REQUEST, null);
                }
            });
        } else {
            // Non-anonymous users get no settings button; they leave through the close button set
            // up in setupHeader.
            settingsButton.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Setups header's text and colors.
     */
    private void setupHeader() {

        mStartColor = AWContainerApp.appConfig.getHeaderStart();
        mEndColor = AWContainerApp.appConfig.getHeaderEnd();
        View header = getHeaderView();
        // Keeps a reference to the header's LayoutParams so moveHeaderView can change its
        // topMargin in place.
        mHeaderParams = (LinearLayout.LayoutParams) header.getLayoutParams();

        final int gradientColors[] = new int[] {mStartColor, mEndColor};
        // The header's background in the layout must be a GradientDrawable, or this cast throws
        // ClassCastException; setColors replaces its colours with the configured start and end
        // colours.
        GradientDrawable gradDraw = (GradientDrawable) header.getBackground();
        gradDraw.setColors(gradientColors);

        final int fgColor;

        final String textHeaderFGColor = AWContainerApp.appConfig.getHeaderFG();
        // Only the exact string "black" selects black text; any other value, including other
        // letter cases, gives white.
        if (textHeaderFGColor.equals("black")) {
            fgColor = Color.BLACK;
        } else {
            fgColor = Color.WHITE;
        }

        //set title
        TextView headerTitle = (TextView)findViewById(R.id.modal_page_title);
        if (mTitle != null && mTitle.length() > 0) {

            // Titles longer than 21 characters become their first 18 plus "...", so a 30-character
            // title shows as exactly 21 characters; a null or empty title leaves the layout's text
            // untouched.
            if (mTitle.length() > 21) {
                mTitle = mTitle.substring(0, 18) + "...";
            }

            headerTitle.setText(mTitle);
        }
        headerTitle.setTextColor(fgColor);

        //set secondary button for submit
        TextView secondaryButton = (TextView)findViewById(R.id.modal_action_button);
        // The action button is never shown in this modal; only its colour is set.
        secondaryButton.setVisibility(TextView.GONE);
        secondaryButton.setTextColor(fgColor);

        //set close button
        TextView closeButton = (TextView)findViewById(R.id.modal_close_button);
        // Anonymous users get no close button, so the settings button from setupAnonymousUI is
        // their only header control.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            closeButton.setVisibility(TextView.GONE);
        } else {
            if (mCloseTitle != null && mCloseTitle.length() > 0) {
                closeButton.setText(mCloseTitle);
            }
            closeButton.setTextColor(fgColor);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the overridden finish, which also tears down the WebView and
                    // the receiver.
                    ModalExternalWebviewActivity.this.finish();
                }
            });
        }
    }

    /**
     * Returns header view.
     * @return
     */
    private View getHeaderView() {
        return findViewById(R.id.modal_header);
    }

    /**
     * Setups webview's url, headers and content.
     */
    private void setupWebView() {

        mWebView = (CustomWebView)findViewById(R.id.webview);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing URLs to another app.
        mWebView.setWebViewClient(new WebViewClient());

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true); //Increase the size of the web content
        settings.setUseWideViewPort(true); //Increase the size of the web content

        //Allow access to local images
        settings.setAllowFileAccess(true);
        // File access stays on for local images, but pages loaded from file URLs may not read
        // other files or other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        mWebView.setId(6);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();


        // Load order: the url from the opening notification's message JSON, then the intent URL
        // with JSON headers, then the plain intent URL, wrapped in an img tag when its extension
        // is bmp. Headers are not sent on the notification path.
        if (mOpeningNotification != null) {
            Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);
            String urlToShow = getUrlFromNotification(mOpeningNotification.message);
            if (urlToShow != null) {
                mWebView.loadUrl(urlToShow);
            } else {
                // A notification whose message has no url key falls back to the intent URL.
                mWebView.loadUrl(mWebviewUrl);
            }
        } else {
            if (mHeaders != null) {
                //load url with headers if needed
                try {
                    // If converting the headers throws, the URL is still loaded, but without
                    // headers and without the bmp check.
                    Map<String, String> headersMap = jsonObjectToHashMap(mHeaders);
                    mWebView.loadUrl(mWebviewUrl, headersMap);
                } catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                    mWebView.loadUrl(mWebviewUrl);
                }
            } else {
                //load url normally
                if (shouldDisplayAsImage(mWebviewUrl)) {
                    renderAsImage(mWebviewUrl, mWebView);
                } else {
                    mWebView.loadUrl(mWebviewUrl);
                }
            }
        }

        //setu hide header on scroll callback
        mWebView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Only the vertical positions are used: t is the new scroll Y and oldt the
                // previous one.
                moveHeaderView(t, oldt);
            }
        });
    }

    /**
     * Checks if the URL points to an image that has to be rendered inside an img tag.
     * @param url
     */
    private boolean shouldDisplayAsImage(String url) {
        // Only the bmp extension, compared in lowercase, is rendered through an img tag; every
        // other URL loads directly.
        List<String> exceptions = Arrays.asList("bmp");

        // File only serves to take the text after the last slash. When there is no dot,
        // lastIndexOf returns -1 and the whole name becomes the extension, so "photo.BMP" gives
        // "bmp" and true, while "photo" gives "photo" and false.
        File file = new File(url);
        String fileName = file.getName();
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        extension = extension.toLowerCase();

        return exceptions.contains(extension);
    }

    private void renderAsImage(String url, WebView wv) {
        wv.loadDataWithBaseURL("file:///android_asset/", "<html><body><img src='" + TextUtils.htmlEncode(url) + "' /></body></html>", "text/html", "utf-8", "");
    }

    /**
     * Converts JsonObject to Map<String,String> using a simple <key,value> table.
     * @param jsonObj
     * @return
     * @throws JSONException
     */
    public Map<String, String> jsonObjectToHashMap(JSONObject jsonObj) throws JSONException {
        // Each member's value is read with getString; a JSONException from it propagates to
        // setupWebView, which then loads without headers.
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jsonObj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = jsonObj.getString(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Moves header Up or Down on scrolling.
     * @param scrollY
     * @param oldY
     */
    private void moveHeaderView(int scrollY, int oldY) {

        View headerView = getHeaderView();
        // Scrolling down gives a negative delta that raises the header, and scrolling up a
        // positive one that lowers it. With a 120-pixel header at topMargin 0, scrolling from 100
        // to 150 sets topMargin to -50, and a further jump to 250 would reach -150, which is
        // clamped to -120.
        int delta = oldY - scrollY;

        //move header up, animate or set
        if (delta < 0 && mHeaderParams.topMargin > -mHeaderParams.height) {
            mHeaderParams.topMargin += delta;
            if (mHeaderParams.topMargin < -mHeaderParams.height) {
                mHeaderParams.topMargin = -mHeaderParams.height;
            }
            headerView.setLayoutParams(mHeaderParams);
        }

        //move header down, animate or set
        if (delta > 0 && mHeaderParams.topMargin < 0) {
            mHeaderParams.topMargin += delta;
            if (mHeaderParams.topMargin > 0) {
                mHeaderParams.topMargin = 0;
            }
        }

        headerView.setLayoutParams(mHeaderParams);
    }

    /**
     * Returns the URL currently loaded in the webview.
     * @return String
     */
    public String getCurrentURL() {
        // Call only after onCreate: mWebView is assigned in setupWebView, and before that this
        // call would throw.
        return mWebView.getUrl();
    }

    /**
     * Returns the headers given by the launching intent.
     * @return JSONObject
     */
    public JSONObject getHeaders() {
        return mHeaders;
    }

    @Override
    public void finish() {
        final Activity activity = this;
        // runOnUiThread runs the block at once when finish is called on the UI thread, so teardown
        // happens before super.finish; from another thread it is queued. Loading about:blank
        // clears the page before destroy, and the WebView is then removed from the modal_webview
        // root.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    ViewGroup rootView = (ViewGroup) activity.findViewById(R.id.modal_webview);
                    mWebView.loadUrl("about:blank");
                    mWebView.destroy();
                    rootView.removeView(mWebView);
                }
                if (mPushNotificationReceiver != null) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mPushNotificationReceiver);
                }
            }
        });

        super.finish();
    }

    // *****************************************************************************************
    // **************************** Push Notification Start ***********************************
    // ****************************************************************************************

    /**
     * Sets up the BroadcastReceiver instance for push notifications.
     */
    private void setupNotifications(BroadcastReceiver receiver, final WebView webView) {
        // establish the broadcast receiver such that we can receive GCM changes.
        mPushNotificationReceiver = receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                // The action is checked again even though the filter already matches it;
                // broadcasts without extras are ignored.
                if ((extras != null) && ("com.weldero.mobile.android.notification.received").equals(action)) {
                    NotificationDataModel data = new NotificationDataModel(extras);
                    // Only notifications targeted at anonymous_user, in any letter case, change
                    // the page; a message without a url key leaves it unchanged.
                    if ("anonymous_user".equalsIgnoreCase(data.target)) {
                        loadUrlFromNotification(data.message, webView);
                    }
                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                receiver, new IntentFilter("com.weldero.mobile.android.notification.received"));
    }

    /**
     * Converts a message in string format to a JSONObject.
     * @param message
     * @return
     */
    private JSONObject stringToJSON(String message) {
        JSONObject parsedMessage;
        try {
            // Unparsable text yields an empty JSONObject instead of an exception, so callers only
            // need to check for the url key.
            parsedMessage = new JSONObject(message);
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            parsedMessage = new JSONObject();
        }

        return parsedMessage;
    }

    /**
     * Extracts from a notification's message, the URL property.
     * @param message
     * @return
     */
    private String getUrlFromNotification(String message) {
        String url = null;
        JSONObject parsedMessage = stringToJSON(message);

        try {
            // Returns null when the key is absent; the has check keeps a missing key from reaching
            // getString.
            if (parsedMessage.has(URL_PROPERTY)) {
                url = parsedMessage.getString(URL_PROPERTY);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        return url;
    }

    /**
     * Loads a WebView with an URL extracted from a given payload.
     * @param message
     * @param webView
     */
    private void loadUrlFromNotification(String message, WebView webView) {
        String notificationUrl = getUrlFromNotification(message);
        if (notificationUrl != null) {
            webView.loadUrl(notificationUrl);
        }
    }

    /**
     * Removes the notifications that has been shown to the user in the notification tray.
     */
    public void clearTrayNotifications() {
        Context applicationContext = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, not only those tied to
            // this screen; onResume calls it each time the modal returns to the foreground.
            notificationManager.cancelAll();
        }
    }

    // *****************************************************************************************
    // **************************** Push Notification End *************************************
    // ****************************************************************************************

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SessionController.SETTINGS_REQUEST:
                if (RESULT_OK == resultCode) {
                    // When settings returns RESULT_OK, the session is logged off, StartupActivity
                    // starts in a fresh task that replaces this one, and this modal finishes.
                    AWContainerApp.mSessionController.doLogoff();
                    Intent startLogin = new Intent(this, StartupActivity.class);
                    startLogin.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(startLogin);
                    this.finish();
                }
                break;
        }
    }
}
