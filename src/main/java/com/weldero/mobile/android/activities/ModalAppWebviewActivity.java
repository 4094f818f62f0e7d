/*
 * Hosts a Cordova web view in a modal screen whose header holds a title, an optional action button
 * and a close button. onCreate may lock the screen to portrait, reads the intent extras, then
 * builds the header and the web view, in that order. The page URL is a local file path built from
 * the app or component name plus the query extra. On API 23 and up the header slides out of view
 * as the page scrolls. Results from activities that plugins start go first to the Cordova
 * interface and then to the stored plugin, and finish tears the web view down.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.json.JSONException;

/**
 * ModalAppWebviewActivity
 * Will show apps as a modal that contain native bridge
 */

public class ModalAppWebviewActivity extends Activity implements CordovaInterface {

    private static String TAG = "ModalAppWebviewActivity";
    /**
     * A value of "app", in any letter case, loads from the app contents folder; any other value
     * loads from the component contents folder.
     */
    public static final String TYPE = "type";               // can be "app" or "component"
    public static final String URL = "url";                 // url to load after appName
    public static final String TITLE = "title";             // Title for the app
    public static final String CLOSE_TITLE = "closeTitle";  // Text on the close button
    public static final String APP_NAME = "appName";        // Name of the app to load
    /**
     * Stays null until setupWebView runs, which is why finish checks it.
     */
    protected CordovaWebViewImpl mCordovaWebView = null;
    protected CordovaPreferences mCordovaPrefs;
    protected CordovaInterfaceImpl mCordovaInterface;
    protected ArrayList<PluginEntry> mCordovaPlugins;
    // Plugins save their Activity result callbacks here.
    protected CordovaPlugin activityResultCallback = null;
    protected boolean activityResultKeepRunning = true;
    // Keep app running when pause is received. (default = true)
    // If true, then the JavaScript and native code continue to run in the background
    // when another application (activity) is started.
    protected boolean keepRunning = true;
    /**
     * Cached pool that plugins reach through getThreadPool.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private String mQuery;
    private String mTitle;
    private String mCloseTitle;
    private String mAppName;
    private String mType;
    /**
     * The header's own layout params object, changed in place by moveHeaderView so that topMargin
     * stays between minus the header height and 0.
     */
    private LinearLayout.LayoutParams mHeaderParams;
    /**
     * Set by setActionButton and told of success on each tap of the action button.
     */
    private CallbackContext mActionButtonCordovaCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rotation is locked to portrait only when the config disallows it for this device class;
        // otherwise the manifest or system setting applies.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if(isTablet) {
            if(!AWContainerApp.appConfig.getAllowRotationTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if(!AWContainerApp.appConfig.getAllowRotationPhone()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Must run before setupUI, because the header reads mTitle and mCloseTitle and the web
        // view URL uses the app name, type and query.
        getIntentParameters(getIntent());
        setupUI();
    }


    private void getIntentParameters(Intent intent) {
        Bundle extras = intent.getExtras();
        // Each value is null when its key is absent from the extras.
        mQuery      = extras.getString(URL,        null);
        mTitle      = extras.getString(TITLE,      null);
        mCloseTitle = extras.getString(CLOSE_TITLE,null);
        mAppName    = extras.getString(APP_NAME,   null);
        mType       = extras.getString(TYPE,       null);
    }

    private void setupUI() {
        // Comes first because the header and the web view container are both looked up in this
        // layout.
        setContentView(R.layout.modal_app_webview);
        setupHeader();
        setupWebView();
    }

    private void setupHeader() {
        View headerView = getHeaderView();
        // The cast means the header must sit inside a LinearLayout.
        mHeaderParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();

        final int startColor = AWContainerApp.appConfig.getHeaderStart();
        final int endColor = AWContainerApp.appConfig.getHeaderEnd();
        final int[] colors = {startColor, endColor};
        // The header background must be a GradientDrawable; its colors are replaced with the
        // configured start and end colors.
        GradientDrawable grad = (GradientDrawable) headerView.getBackground();
        grad.setColors(colors);

        // Text is white unless the config foreground is exactly "black"; the same color goes to
        // the title, action button and close button.
        int color = Color.WHITE;
        if (AWContainerApp.appConfig.getHeaderFG().equals("black")){
            color = Color.BLACK;
        }

        final TextView pageTitle = (TextView) findViewById(R.id.modal_page_title);
        setActionButtonTitle(pageTitle, mTitle);
        pageTitle.setTextColor(color);

        final TextView actionButton = getActionButton();
        // Stays hidden until a plugin calls setActionButton.
        actionButton.setVisibility(View.GONE);
        actionButton.setTextColor(color);

        final TextView closeButton = (TextView) findViewById(R.id.modal_close_button);
        // With a null or empty close title the button keeps its layout text.
        if (mCloseTitle != null && mCloseTitle.length() > 0) {
            closeButton.setText(mCloseTitle);
        }
        closeButton.setTextColor(color);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    public TextView getActionButton(){
        return (TextView) findViewById(R.id.modal_action_button);
    }

    /**
     * The check uses the title argument, but the text shortened and shown is the mTitle field. A
     * 25-character title becomes its first 18 characters plus "...", 21 in all; titles of 21
     * characters or fewer are shown unchanged.
     */
    public void setActionButtonTitle(TextView button, String title){
        if (title != null &&  title.length() > 0) {
            if (mTitle.length()>21) {
                mTitle = mTitle.substring(0,18)+"...";
            }
            button.setText(mTitle);
        }
    }
    private View getHeaderView() {
        return findViewById(R.id.modal_header);
    }

    private void setupWebView() {
        String url = getUrlFromAppName(mAppName, mQuery, mType);

        // Order matters: preferences and plugin entries come from config.xml, the engine is built
        // from those preferences, the web view is initialized with them, and only then is the
        // plugin manager handed to the interface.
        mCordovaInterface = new CordovaInterfaceImpl(this);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        mCordovaPrefs = parser.getPreferences();
        mCordovaPlugins = parser.getPluginEntries();

        CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this, mCordovaPrefs);
        mCordovaWebView = new CordovaWebViewImpl(engine);

        if (!mCordovaWebView.isInitialized()) {
            mCordovaWebView.init(mCordovaInterface, mCordovaPlugins, mCordovaPrefs);
        }
        mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());

        final View targetedView = mCordovaWebView.getView();
        // The web view fills the whole container.
        targetedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup layout = (ViewGroup) findViewById(R.id.webview_container);
        layout.addView(targetedView);

        // Load your site
        mCordovaWebView.loadUrl(url);
        DebugLog.d(TAG, "Setting Modal URL:" + url);

        // OnScrollChangeListener exists only from API 23; below that the header stays fixed. The
        // cast assumes the engine's view is a WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((WebView) targetedView)
                    .setOnScrollChangeListener(new View.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            moveHeaderView(scrollY, oldScrollY);
                        }
                    });
        }
    }

    /**
     * diff is old minus new scroll, so it is negative when scrolling down. With a header height of
     * 100 and topMargin 0, a scroll from 40 to 70 gives diff -30 and topMargin -30; a further
     * scroll to 160 gives -120, clamped to -100. Scrolling up raises the margin again, clamped at
     * 0.
     */
    private void moveHeaderView(int currentScrollY, int oldScrollY) {
        View headerView = getHeaderView();
        int diff = oldScrollY - currentScrollY;
        if(diff < 0 && mHeaderParams.topMargin > -mHeaderParams.height) {
            mHeaderParams.topMargin += diff;
            if(mHeaderParams.topMargin < -mHeaderParams.height) {
                mHeaderParams.topMargin = -mHeaderParams.height;
            }
            headerView.setLayoutParams(mHeaderParams);
        }
        if(diff > 0 && mHeaderParams.topMargin < 0) {
            mHeaderParams.topMargin += diff;
            if(mHeaderParams.topMargin > 0) {
                mHeaderParams.topMargin = 0;
            }
        }
        headerView.setLayoutParams(mHeaderParams);

    }

    private String getUrlFromAppName(String appName, String query, String type){
        try {
            appName = URLEncoder.encode(appName, "UTF-8"); // Handle embedded char's like ' '
        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, "getURLFromAppName", e);
        }
        String url;

        if (type.equalsIgnoreCase("app")) {
            url = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
        } else {
            url = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
        }
        return TextUtils.join("/", new String[]{"file:/", url, query});
    }


    /**
     * Each call replaces the button text, listener and stored callback, so only the latest caller
     * is told of taps.
     */
    public void setActionButton(String text, final CallbackContext callbackContext) {
        final TextView actionButton = getActionButton();
        actionButton.setText(text);
        actionButton.setVisibility(View.VISIBLE);
        mActionButtonCordovaCallback = callbackContext;
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapActionButton();
            }
        });
    }

    /**
     * Always returns true, whether or not a callback is stored.
     */
    public boolean didTapActionButton(){
        if (mActionButtonCordovaCallback != null){
            mActionButtonCordovaCallback.success();
        }
        return true;
    }


    public void closeActivity() {
        finish();
    }

    /**
     * Needs setupWebView to have run, since mCordovaWebView is null before it.
     */
    public String getCurrentURL() {
        return mCordovaWebView.getUrl();
    }

    public String getAppName() {
        return mAppName;
    }

    public String getType() {
        return mType;
    }

    public PluginManager getPluginManager() {
        return mCordovaWebView.getPluginManager();
    }

    /**
     * Each of the permission methods throws, so a plugin that calls them fails with
     * UnsupportedOperationException.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(String permission) {
        throw new UnsupportedOperationException();
    }


    @Override
    public Object onMessage(String id, Object data) {
        // Plugins can use this to send messages to the activity; no default implementation.
        return null;
    }

    /**
     * Records the requesting plugin and saves keepRunning; a non-null plugin also turns
     * keepRunning off before the activity starts.
     */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The single button has no listener, so tapping it just dismisses the dialog.
     */
    public void postErrorDialog(String message, String okButtonText, String title) {
        AlertDialogHelper
                .create(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(okButtonText, null)
                .show();
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A plugin that started the activity through Cordova's interface gets the result there;
        // one that started it through this activity gets it from activityResultCallback.
        CordovaPlugin callbackPlugin = activityResultCallback;
        // Cleared before dispatch so the stored plugin receives one result per start and a later
        // result cannot reach it.
        activityResultCallback = null;
        if (!mCordovaInterface.onActivityResult(requestCode, resultCode, data) && callbackPlugin != null) {
            callbackPlugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Permission results go only to the Cordova interface; a JSONException from it is
            // logged and dropped.
            mCordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            DebugLog.d(TAG, "onRequestPermissionsResult", e);
        }
    }


    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void finish(){
        if (mCordovaWebView != null) {
            // The teardown runs on the UI thread, where runOnUiThread runs at once; it destroys
            // the web view and then removes its view from the container before the activity
            // finishes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup container = (ViewGroup) findViewById(R.id.webview_container);
                    mCordovaWebView.handleDestroy();
                    container.removeView(mCordovaWebView.getView());
                }
            });
        }
        super.finish();
    }
}
