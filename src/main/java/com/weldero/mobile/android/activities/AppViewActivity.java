/*
 * Hosts one web app or component in a Cordova web view inside a swipe-to-refresh container, and
 * gives the page's plugins control of the header buttons, back button, side menu, notifications
 * and deep links. onCreate builds the layout, parses the Cordova configuration, creates and
 * initialises the web view, and then calls loadWebApp. loadWebApp decides from the component list
 * whether the name is an app or a component, builds a file URL to its index.html and loads it.
 * onNewIntent later either resumes the current page or loads another one. Notifications reach the
 * page through a queue, a registered listener or a local broadcast receiver. The app name and type
 * are shared by almost every path: title, side menu, notification counts, URL and back-button
 * rules.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.helpers.SoftKeyboardStateHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.plugins.awcomponent.AWComponent;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.views.AWWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract activity that implements CordovaInterface, so Cordova plugins reach this activity for
 * its context, its thread pool and activity results. The fields mLayoutController and
 * mLaunchViewController are not declared here, so they come from AWActivity.
 */
public abstract class AppViewActivity extends AWActivity implements CordovaInterface {

    /**
     * Single-slot listener set by openNotificationListener. While it is set, handleAppNotification
     * delivers straight to the page instead of adding to mAppNotifyQueue.
     */
    private interface AppNotificationReceiver{
          void onNotificationReceived(NotificationDataModel notification);
    }

    /**
     * One-shot result hook. activityResult calls it once and then clears it, and while it is set
     * it takes precedence over the plugin in activityResultCallback.
     */
    public interface ActivityResultCallback{
        void onComplete(int requestCode, int resultCode, Intent intent);
    }

    public static final String TAG = "AppViewActivity";

    /**
     * Intent extra holding the name of the app or component to show. It is read in onCreate and in
     * onNewIntent.
     */
    public final static String kAppLaunchName = "launch_app_name";
    /**
     * Bundle extra whose "seqNo" string selects the notification that opened the app, looked up
     * through getNotificationBySeqNo.
     */
    public final static String kNotifyBundle = "notify_bundle";
    /**
     * Intent extra read only in onCreate. When present, its value is appended to the first URL as
     * a data query parameter.
     */
    public final static String kAppQuery = "appQuery";

    /**
     * Created in onCreate. The null checks in onPause, onResume and refreshApp cover calls made
     * before that.
     */
    protected CordovaWebViewImpl mCordovaWebView = null;
    /**
     * Cordova's own interface helper. It keeps plugin activity-result and permission state and is
     * restored from savedInstanceState in onCreate.
     */
    protected CordovaInterfaceImpl mCordovaInterface;
    /**
     * Plugin that receives onActivityResult when no ActivityResultCallback is set. It is not
     * cleared after use, so it keeps receiving later results until replaced.
     */
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Holds keepRunning as it was just before startActivityForResult cleared it.
     */
    protected boolean activityResultKeepRunning = true;

    protected boolean keepRunning = true;

    /**
     * Plugin entries and preferences both come from ConfigXmlParser in onCreate and are passed to
     * the web view's init.
     */
    protected ArrayList<PluginEntry> mCordovaPlugins;
    protected CordovaPreferences mCordovaPrefs;

    // Used to manage threads
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /** The app/component we show here*/
    private String mAppName = null;
    /**
     * Stays null until the first load. loadWebApp treats null as "nothing loaded yet" and loads
     * even if the name matches, and refreshApp reloads this exact URL.
     */
    private String mAppUrl = null;
    /**
     * Either "app" or "component". It chooses the contents folder, the model list, the close path
     * and whether the back button shows without web history.
     */
    private String mType = "app";

    /**
     * Assigned by makePageTitle. getTopBarConfig omits the title while this is still null.
     */
    private TextView mTopBarTitle = null;

    /**
     * Set by enableBackButton. When true, a left-one tap navigates back instead of toggling the
     * side menu.
     */
    private boolean mBackButtonEnabled = false;
    /**
     * From the "callback" key of setTopBarConfig. When true, backButtonTap sends a result to
     * mBackButtonReceiver instead of walking web history.
     */
    private boolean mBackButtonCallback = false;
    /**
     * From the "retain" key. It keeps the back callback alive and the back button enabled after a
     * callback tap.
     */
    private boolean mBackButtonRetain = false;
    /**
     * updateBackButton does nothing while this is null.
     */
    private View mBackButton = null;

    /** If we are launching from a notification remember it here so we can pass
     * the notification details down to the app /component. */
    private NotificationDataModel mOpeningNotification = null;
    /**
     * Parent of the Cordova web view, found in onCreate. Pulling down calls refreshApp once
     * enableSwipeRefresh(true) has been called.
     */
    private SwipeRefreshLayout mSwipeContainer = null;

    /** callbacks to send notification messages to registered plugins (app listeners). */
    private AppNotificationReceiver mAppNotificationReceiver = null;

    /**
     * Stays null until the first loadWebApp, which installs a fresh deque on every new load.
     * getQueuedNotifications drains it in arrival order.
     */
    private ArrayDeque<NotificationDataModel> mAppNotifyQueue = null;
    /** callbacks to send notification messages to registered plugins (app listeners). */
    private BroadcastReceiver mPushNotificationReceiver = null;
    /**
     * Local broadcast receiver for deep links. At most one is registered, because
     * registerDeepLinkReceiver unregisters the old one first.
     */
    private BroadcastReceiver mDeepLinkReceiver = null;

    /**
     * Kept callback that receives side-menu command strings from doAppMenuCommand.
     */
    CallbackContext mMenuReceiver = null;
    /**
     * Kept callback for back-button taps, replaced on every setTopBarConfig call.
     */
    CallbackContext mBackButtonReceiver = null;
    /**
     * Kept callback for custom header button taps. A null value from the one-argument
     * setHeaderButtons sends taps to mMockButtonWasTapped instead.
     */
    CallbackContext mHeaderButtonsCordovaCallback = null;
    /**
     * Callback that receives deep-link launch URLs, cleared by unregisterDeepLinkReceiver.
     */
    CallbackContext mDeepLinkCallback = null;

    /**
     * Buttons whose taps go to the page instead of their default action. setHeaderButtons clears
     * the set and refills it.
     */
    private Set<LayoutController.ButtonName> mButtonsWithCustomHandler = new TreeSet<>();
    /**
     * False until the delayed task in onResume runs. onBackPressed ignores the hardware back key
     * while it is false.
     */
    private boolean mHardwareBackButtonEnabled = false;

    /**
     * Set when a custom header button is tapped while no page callback is registered.
     */
    public boolean mMockButtonWasTapped = false;
    /**
     * Set by onNewIntent. appClosed then starts the base activity before finishing.
     */
    private boolean mIsNewIntent = false;
    /**
     * One-shot callback installed by setAppWorksActivityResultCallback and consumed by
     * activityResult.
     */
    private ActivityResultCallback mActivityResultCallback = null;

    /**
     * Built in onCreate for the launched app, and rebuilt in onNewIntent when a different app is
     * loaded.
     */
    private RealmController mRealmController = null;
    /**
     * Last title passed to showAppTitle. The long-press overlay shows it in full.
     */
    private String mPageTitle = null;

    /**
     * Watches the drawer layout for the soft keyboard. The listener below lifts the drawer above
     * the keyboard by giving it a bottom margin.
     */
    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;
    /**
     * The bottom margin is the keyboard height minus the status bar height. For example, a
     * keyboard height of 900 px with a visible frame top of 72 px gives a bottom margin of 828 px.
     */
    SoftKeyboardStateHelper.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            Log.d(TAG,"keyboard opened");

            // The visible display frame's top edge sits below the status bar, so r.top is used as
            // the status bar height.
            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int statusBarHeight = r.top;
            View drawer = findViewById(R.id.drawer_layout);

            if(drawer != null) {
                // The cast requires the drawer's parent to be a FrameLayout, otherwise it throws
                // ClassCastException. The same holds on close.
                FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) drawer.getLayoutParams();
                mlp.setMargins(0,0,0,keyboardHeightInPx-statusBarHeight);
                drawer.setLayoutParams(mlp);
            }
        }

        @Override
        public void onSoftKeyboardClosed() {
            Log.d(TAG,"keyboard closed");
            View drawer = findViewById(R.id.drawer_layout);

            if(drawer != null) {
                FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) drawer.getLayoutParams();
                // Clearing the margin gives the drawer its full height back when the keyboard
                // hides.
                mlp.setMargins(0,0,0,0);
                drawer.setLayoutParams(mlp);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must exist before the findViewById calls, and the web view
        // must exist before configureSwipeContainer casts it.
        super.onCreate(savedInstanceState);

        // The later loadWebApp call takes this name; mAppName is set again there.
        Intent launchInfo = getIntent();
        // This name is also passed to the RealmController created at the end of onCreate;
        // onNewIntent gives another app loaded later a controller of its own.
        mAppName = launchInfo.getStringExtra(kAppLaunchName);

        // Inflates the frame, the content and the top bar. Every findViewById below depends on
        // these layouts.
        addLayoutWithAccessories(R.layout.main_frame, R.layout.app_view_fragment, R.layout.top_bar_main);
        setupHeaderView();
        enableSideMenu(AWContainerApp.appConfig);
        addLongPressView(AWContainerApp.appConfig);
        addEventHandlers();
        // Connects the launcher to this activity's view controller; releaseViewsFromAppControllers
        // undoes it.
        bindViewsToAppControllers();

        mSwipeContainer = (SwipeRefreshLayout)findViewById(R.id.app_web_container);

        Bundle extras = getIntent().getExtras();

        // Created before the web view so that restoreInstanceState can bring back plugin state
        // saved for a pending activity result.
        mCordovaInterface = new CordovaInterfaceImpl(this);
        if (savedInstanceState != null) {
            mCordovaInterface.restoreInstanceState(savedInstanceState);
        }

        // Load Cordova configuration
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the Cordova configuration for preferences and plugin entries.
        parser.parse(this);
        mCordovaPrefs = parser.getPreferences();
        // Intent extras are set as the preferences bundle, so CordovaPreferences consults them as
        // preference values.
        mCordovaPrefs.setPreferencesBundle(extras);
        mCordovaPlugins = parser.getPluginEntries();

        // createEngine chooses the engine from the preferences. configureSwipeContainer later
        // casts to SystemWebView, so this code expects the system engine.
        mCordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, mCordovaPrefs));
        // init runs only once for an uninitialised view.
        if (!mCordovaWebView.isInitialized()) {
            mCordovaWebView.init(mCordovaInterface, mCordovaPlugins, mCordovaPrefs);
        }

        // Gives CordovaInterfaceImpl the plugin manager, so a result restored above can reach its
        // plugin.
        mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());
        // Cookies are refreshed before the first page load.
        AWContainerApp.updateWebViewCookies();

        View webView = mCordovaWebView.getView();
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The web view fills the swipe container, so pulling down on the page can trigger
        // refreshApp.
        mSwipeContainer.addView(webView);

        // Must follow addView and engine creation, because it casts the web view and replaces its
        // client.
        configureSwipeContainer();

        // A notification bundle means the app was opened from a notification.
        // setOpeningNotification marks it read, and loadWebApp then queues it for the page.
        Bundle bundle = launchInfo.getBundleExtra(kNotifyBundle);
        if (bundle != null) {
            setOpeningNotification(getNotificationBySeqNo(bundle.getString("seqNo"), AWContainerApp.mNotificationsData));
        }

        // With appQuery present, its value reaches the URL as "?data=" followed by the value as
        // given. Otherwise the plain index.html is loaded.
        if(launchInfo.getStringExtra(kAppQuery) != null) {
            loadWebApp(mAppName, getOpeningNotification(), launchInfo.getStringExtra(kAppQuery));
        }
        else {
            loadWebApp(mAppName, getOpeningNotification(), null);
        }
        // In single-app mode the side-menu group separator is hidden.
        findViewById(R.id.side_group_separator).setVisibility(
                (AWContainerApp.appConfig.isInSingleAppMode() ? View.GONE : View.VISIBLE) );

        mLayoutController.setGroupSeparatorVisibility();

        // Watches the drawer layout; the listener adjusts that same view's margin.
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(this,findViewById(R.id.drawer_layout));
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(softKeyboardStateListener);
        mRealmController = new RealmController(mAppName);
    }

    /**
     * Only when header magnification is enabled, this inflates an overlay into content_frame. A
     * long press on the header shows the full page title, and a tap on the overlay hides it.
     * Returning true consumes the long press.
     */
    void addLongPressView(AppConfig appConfig)
    {
        if(appConfig.getHeaderMagnification()) {

            LayoutInflater layoutInflater = getLayoutInflater();
            ViewGroup layout = (ViewGroup)findViewById(R.id.content_frame);
            layoutInflater.inflate(R.layout.header_title_longpress_fragment, layout, true);

            findViewById(R.id.header_long_press_container).setOnClickListener(this::hideLongPressContainer);
            findViewById(R.id.settings_header).setOnLongClickListener((View v) -> {
                showLongPressContainer(v, mPageTitle);
                return true;
            });
        }
    }

    /**
     * Shows mPageTitle in full, which helps when makePageTitle fades a long title. Either view may
     * be missing, in which case that step is skipped.
     */
    void showLongPressContainer(View v, String title) {
        TextView textView = (TextView)findViewById(R.id.header_long_press_title);
        if(textView != null) {
            textView.setText(title);
        }

        View longPressContainer = findViewById(R.id.header_long_press_container);
        if(longPressContainer != null) {
            longPressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Click handler for the overlay; the View argument is unused.
     */
    void hideLongPressContainer(View v) {
        View longPressContainer = findViewById(R.id.header_long_press_container);
        if(longPressContainer != null) {
            longPressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Two delayed tasks follow the configuration change. At 250 ms the helper is told the keyboard
     * closed, which clears the drawer margin. At 1000 ms the maximum height used for keyboard
     * detection is measured again.
     */
    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);

        //Update state SoftKeyboardOpened
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSoftKeyboardStateHelper.notifyOnSoftKeyboardClosed();
            }
        }, 250);

        //Update MaximumHeight(Keyboard Height)
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSoftKeyboardStateHelper.setMaxHeight();
            }
        }, 1000);
    }

    /**
     * Hook for subclasses, called from onCreate after the layout and side menu are set up; empty
     * here.
     */
    protected void addEventHandlers() {
        // VIEW EVENT HANDLERS ARE HERE
    }

    /*
     ***********************************************************************************
     * Management of the header user interface
     ***********************************************************************************
     */

    private void setupHeaderView() {
        // Resets all four header buttons to their defaults and installs the tap and switcher
        // handlers. onCreate calls it, and so does setHeaderButtons when given an empty array.
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        // Each tap goes to a private method that checks mButtonsWithCustomHandler before falling
        // back to the default action.
        mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler() {
            @Override
            public void onLeftButtonOneTap() { leftButtonOneTap(); }

            @Override
            public void onLeftButtonTwoTap() {
                leftButtonTwoTap();
            }

            @Override
            public void onRightButtonOneTap() {
                rightButtonOneTap();
            }

            @Override
            public void onRightButtonTwoTap() {
                rightButtonTwoTap();
            }
        };

        // When the app switcher closes, RIGHT_ONE is reset, which drops the APPMENU_HIGHLIGHT
        // image set by rightButtonOneTap.
        mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle() {
            @Override
            public void onSwitcherDidOpen() {}

            @Override
            public void onSwitcherDidClose() {
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }
        };
    }

    /**
     * Shows or hides the drawer according to the configuration's side-menu flag.
     */
    public void enableSideMenu(AppConfig appConfig){
        mLayoutController.enableDrawerView(appConfig.getSideMenuEnabled());
    }

    /**
     * LEFT_ONE shows the hamburger image when the side menu is enabled, and no image otherwise.
     */
    public void showSideMenuButton(AppConfig appConfig) {
        if(appConfig.getSideMenuEnabled()) {

                mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.HAMBURGER);
        }
        else {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.NONE);
        }
    }

    /**
     * Exactly one branch matches the given button. RIGHT_ONE shows the app menu only outside
     * single-app mode and with at least one favourite app; for example, three favourites in
     * multi-app mode give APPMENU, and zero give NONE.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName button){
        if (button.equals(LayoutController.ButtonName.LEFT_ONE)) {
            showSideMenuButton(AWContainerApp.appConfig);
        }

        if (button.equals(LayoutController.ButtonName.LEFT_TWO)) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_TWO, LayoutController.ButtonImage.NONE);
        }

        if (button.equals(LayoutController.ButtonName.RIGHT_ONE)) {

            if(AWContainerApp.appConfig.isInSingleAppMode()) {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
            }
            else {
                if(AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                    mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
                }
                else {
                    mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
                }
            }
        }

        if (button.equals(LayoutController.ButtonName.RIGHT_TWO)) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.NONE);
        }
    }


    /**
     * Priority order: a page-defined handler first, then back navigation when the back button is
     * enabled, and otherwise the side menu.
     */
    private void leftButtonOneTap() {

        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.LEFT_ONE)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.LEFT_ONE);
        }
        else if (mBackButtonEnabled) {
            backButtonTap();
        }
        else {
            toggleHamburgerMenu();
        }
    }

    /**
     * LEFT_TWO has no default action; a tap does something only when the page has claimed the
     * button.
     */
    private void leftButtonTwoTap() {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.LEFT_TWO)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.LEFT_TWO);
        }
    }

    /**
     * Without a page handler, this toggles the app menu and then sets the image to match. For
     * example, if the menu is now displayed, the image becomes APPMENU_HIGHLIGHT.
     */
    private void rightButtonOneTap()
    {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.RIGHT_ONE)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.RIGHT_ONE);
        }
        else {
            mLayoutController.toggleTopView();

            if(mLayoutController.appMenuIsDisplayed()) {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
            }
            else {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            }
        }
    }

    /**
     * RIGHT_TWO, like LEFT_TWO, acts only when claimed by the page.
     */
    private void rightButtonTwoTap() {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.RIGHT_TWO)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.RIGHT_TWO);
        }
    }

    /**
     * Sends the button's index from ButtonName.getIndexByName as an OK result.
     * setKeepCallback(true) keeps the same page callback valid for every later tap.
     */
    private void buttonTapCordovaCallback(LayoutController.ButtonName buttonName){
        if(mHeaderButtonsCordovaCallback != null) {
            PluginResult result;
            int buttonIndex = LayoutController.ButtonName.getIndexByName(buttonName);
            result = new PluginResult(PluginResult.Status.OK, buttonIndex);
            result.setKeepCallback(true);
            mHeaderButtonsCordovaCallback.sendPluginResult(result);
        } else {
            mMockButtonWasTapped = true;
        }
    }

    /*
     ***********************************************************************************
     * UI magic to make the app look like it's loaded it's own UI when all it's doing
     * is putting up the app/component controls and loading the WebViw.
     ***********************************************************************************
     */

    private void setTopBarControlStates() {
        // Marks this app as active, shows its display name, and hides RIGHT_ONE in single-app
        // mode.
        AWContainerApp.mComponentManager.setActiveApp(mAppName);
        showAppTitle(getAppModel(mAppName, mType).displayName);

        //hide right top button
        if(AWContainerApp.appConfig.isInSingleAppMode()) {
            findViewById(R.id.rightButtonOne).setVisibility(View.GONE);
        }
    }

    /**
     * Clears and redraws the side-menu app controls. In single-app mode, the update entry is
     * visible only when the app's installStatus is "updatable".
     */
    private void setSideMenuControlStates() {
        AWContainerApp.mComponentManager.setActiveApp(mAppName);
        mLayoutController.clearAppNavigation();
        mLayoutController.showAppControls();
        //if app is in single mode
        if(AWContainerApp.appConfig.isInSingleAppMode()){
            View menuUpdateBtn = findViewById(R.id.side_nav_update);
            String status = getAppModel(mAppName, mType).installStatus;

            if("updatable".equals(status)) {
                menuUpdateBtn.setVisibility(View.VISIBLE);
            }
            else {
                menuUpdateBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A type of "app" (in any letter case) looks in the apps list, and any other value looks in
     * the components list.
     */
    private AppDataModel getAppModel(String appName, String type) {
        AppDataModel item;

        if(type.equalsIgnoreCase("app")) {
            item = AWContainerApp.mAppsListData.get(appName);
        }
        else {
            item = AWContainerApp.mComponentsListData.get(appName);
        }

        return item;
    }

    /*
     ***********************************************************************************
     * Swipe to reload.
     ***********************************************************************************
     */

    private void configureSwipeContainer() {
        // A pull-down reloads mAppUrl through refreshApp. onPageFinished below stops the spinner.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshApp();
            }
        });

        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(R.color.button_fg, R.color.button_bg);

        // The cast assumes the system web view engine chosen in onCreate.
        SystemWebView v = (SystemWebView) mCordovaWebView.getView();

        // Swipe refresh starts disabled. Pages turn it on through enableSwipeRefresh.
        enableSwipeRefresh(false);
        // Subclasses SystemWebViewClient and calls super, so Cordova's page handling is kept. On
        // each finished page it updates the back button, since history may have changed, and stops
        // the refresh spinner.
        v.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) mCordovaWebView.getEngine()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateBackButton();
                mSwipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Public switch that pages use to turn pull-to-refresh on or off.
     */
    public void enableSwipeRefresh(boolean enable) {
        mSwipeContainer.setEnabled(enable);
    }

    /*
     ***********************************************************************************
     * Load the WebView with the required application.
     ***********************************************************************************
     */

    private void loadWebApp(String appName, NotificationDataModel notify, String data) {

        // If the user taps on the app name of an already-visible app we don't want to reload it.
        // However, we do need to pull it to the front of the display as it may be hidden
        // behind the app list.
        if((mAppUrl == null) || (!appName.equals(mAppName))) {
            // mType is set for each app loaded here. It must be set before getUrlFromAppName,
            // which uses it to pick the contents folder.
            mType = AWContainerApp.mComponentsListData.get(appName) != null ? "component" : "app";

            mAppUrl = getUrlFromAppName(appName, null);
            if(data != null) mAppUrl = mAppUrl + "?data=" + data;
            mCordovaWebView.loadUrl(mAppUrl);
            // mAppName is updated here, before appLaunched and addNotificationCountListener, which
            // both use it.
            mAppName = appName;
            // Replaces the opening notification, which may be null, and marks a non-null one read.
            setOpeningNotification(notify);
            appLaunched(mAppName);
            // Registers a count listener keyed by the new app name; onDestroy removes it by the
            // same name.
            addNotificationCountListener();

            // Add the queue for app (not component) notifications. The previous page's JS
            // listeners are dropped with it.
            mAppNotifyQueue = new ArrayDeque<>();
            mAppNotificationReceiver = null;
            // Removes the push receiver the previous page registered. The new page must call
            // enableNotifications again.
            disableNotifications();

            // Check to see if we opened this app from a notification.
            // If so ensure we deal with that notification now.
            if (getOpeningNotification() != null)
                handleAppNotification(getOpeningNotification());

            // The opening notification above waits in the queue until the new page asks for it.
            // The queue is replaced on every new load, so entries queued for a previously shown
            // app are dropped.
            showNotificationCount(AWContainerApp.appConfig);
        }
        else {
            // Same app with a URL already loaded: the web view resumes rather than reloading,
            // which keeps the page state.
            mCordovaWebView.handleResume(true);
        }

        // Runs on both branches, so the title, the active app and the side menu reflect the shown
        // app either way.
        setTopBarControlStates();
        setSideMenuControlStates();
    }

    /**
     * Builds a file URL from the URL-encoded name and the contents folder chosen by mType. Java
     * always supports UTF-8, so neither catch is reached in practice.
     */
    private String getUrlFromAppName(String appName, String data) {
        String compFilePath;

        try {
            appName = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, "getURLFromAppName", e);
        }

        if(mType.equalsIgnoreCase("app")) {
            compFilePath = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
        }
        else {
            compFilePath = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
        }

        String url = TextUtils.join("/",new String[]{"file:/",compFilePath,"index.html"} );

        // Every call in this class passes null for data, so this branch is not reached from here.
        if(data != null)
        {
            try {
                url = url+ "?data=" + URLEncoder.encode(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DebugLog.d(TAG, "getURLFromAppName", e);
            }
        }

        return url;
    }

    /**
     * Stores the title for the long-press overlay and getTopBarConfig, then shows it.
     */
    public void showAppTitle(String name) {
        mPageTitle = name;

        makePageTitle(mPageTitle);
    }

    /**
     * Phones allow 20 characters and tablets 56. Longer titles stay on one line with a 150 px
     * horizontal fading edge and no ellipsis; for example, a 25-character name on a phone fades at
     * the edge.
     */
    private void makePageTitle(String name) {
        int maxPageTitleLength = 20; // (characters)
        if(AWContainerApp.Application.isTablet()) {
            maxPageTitleLength = 56; // (characters)
        }

        TextView tv = mTopBarTitle = (TextView)findViewById(R.id.page_title);
        tv.setSingleLine();
        if(name.length() > maxPageTitleLength) {
            tv.setHorizontalFadingEdgeEnabled(true);
            tv.setFadingEdgeLength(150);
            tv.setEllipsize(null);

        }
        tv.setText(mPageTitle);
    }


    /**
     * When the badge setting is off, both counts are 0. The header and side-nav indicators show
     * the unread count, and the notifications entry shows when the app has any notifications. In
     * single-app mode with 0 unread, the header badge view is reused as the update marker. With
     * the side menu disabled, the badge is hidden.
     */
    public void showNotificationCount(AppConfig appConfig) {

        int totalNotificationCount = 0;

        View menuUpdateBtn = getNotificationBadge();
        if(appConfig.getSideMenuEnabled()) {

            int unreadNotificationCount =
                    AWContainerApp.appConfig.getEnableNotificationBadge()
                            ? AWContainerApp.mNotificationsData.getUnreadNotificationCountForApp(mAppName)
                            : 0;

            totalNotificationCount =
                    AWContainerApp.appConfig.getEnableNotificationBadge()
                            ? AWContainerApp.mNotificationsData.getNotificationCountForApp(mAppName)
                            : 0;

            updateNotificationIndicator(R.id.app_header_activity_count, unreadNotificationCount, false);
            showNotificationMenu(totalNotificationCount > 0);
            updateNotificationIndicator(R.id.side_nav_notify_count, unreadNotificationCount, false);

            // With no unread notifications in single app mode, show the badge only for an available update
            if (unreadNotificationCount == 0 && AWContainerApp.appConfig.isInSingleAppMode()) {
                String status = getAppModel(mAppName, mType).installStatus;

                if ("updatable".equals(status) && AWContainerApp.appConfig.getEnableNotificationBadge()) {
                    menuUpdateBtn.setVisibility(View.VISIBLE);
                }
                else {
                    menuUpdateBtn.setVisibility(View.GONE);
                }
            }

            mLaunchViewController.setAppNotificationCount(mAppName, unreadNotificationCount);
            mLayoutController.setGroupSeparatorVisibility();
        }
        else{
            menuUpdateBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The same view serves as the header unread counter and, in single-app mode, the update
     * marker.
     */
    public View getNotificationBadge(){
        return findViewById(R.id.app_header_activity_count);
    }

    /**
     * The side-nav notifications entry may be absent from the layout, in which case nothing
     * changes.
     */
    private void showNotificationMenu(boolean visible) {
        int viz = visible ? View.VISIBLE : View.GONE;

        View btn = findViewById(R.id.side_nav_notifications);
        if (btn != null)
            btn.setVisibility(viz);
    }

    /**
     * A count of 0 or less clears the text and hides the view, and a positive count shows the
     * number. For example, 3 shows "3". Every call in this class passes tappable as false.
     */
    private void updateNotificationIndicator(int resourceID, int notificationCount, boolean tappable) {
        TextView notifyBtn = (TextView) findViewById(resourceID);

        if (notifyBtn != null) {
            if(notificationCount > 0) {
                notifyBtn.setText(String.valueOf(notificationCount));
                notifyBtn.setVisibility(View.VISIBLE);

                if(tappable) {
                    notifyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNotificationList();
                        }
                    });
                }
            }
            else {
                notifyBtn.setText("");
                notifyBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The listener is keyed by mAppName. onChange goes through runOnUiThread, so the views update
     * on the UI thread whichever thread fires it.
     */
    private void addNotificationCountListener() {

        NotificationsController.AppEventUpdateListener listener = new NotificationsController.AppEventUpdateListener() {
            @Override
            public void onChange() {
                showNotificationCountUIThread(AWContainerApp.appConfig);
            }
        };

        AWContainerApp.mNotificationsController.addEventListener(mAppName, listener);
    }

    private void showNotificationCountUIThread(final AppConfig appConfig) {
        runOnUiThread(() -> showNotificationCount(appConfig));
    }

    /**
     * Opens the notification list for the current app, passed by name in the "eventListAppName"
     * extra.
     */
    public void showNotificationList()
    {
        Intent intent = new Intent(this, AppNotificationsActivity.class);
        intent.putExtra("eventListAppName", mAppName);
        startActivity(intent);
    }

    /**
     * Acts only once per update. The flag is cleared first, and then the badge, side menu and page
     * are refreshed.
     */
    public void updateDidComplete() {
        if(AWContainerApp.appConfig.isSingleAppDidUpdate()) {
            AWContainerApp.appConfig.setSingleAppDidUpdate(false);
            showNotificationCount(AWContainerApp.appConfig);
            setSideMenuControlStates();
            refreshApp();
        }
    }

    // CordovaWebViewImpl's own sendJavascriptEvent is private; this takes CoreAndroid's public route.
    private void sendJavascriptEvent(String event) {
        // If the CoreAndroid plugin is not loaded, no event is sent.
        CordovaPlugin app = mCordovaWebView.getPluginManager().getPlugin(CoreAndroid.PLUGIN_NAME);
        if (app != null) {
            ((CoreAndroid) app).fireJavascriptEvent(event);
        }
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     */
    @Override
    public void onPause() 
    {
        // The pause event goes to the page before the activity itself pauses.
        if(mCordovaWebView != null)
            sendJavascriptEvent("pause");

        super.onPause();
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() 
    {
        // The resume event goes to the page after the activity has resumed.
        super.onResume();

        if(mCordovaWebView != null)
            sendJavascriptEvent("resume");

        //disable button, wait for resume finished
        setHardwareBackButtonEnable(false);
        // Clear the system notification tray.
        clearTrayNotifications();
        // For one second after each resume, the hardware back key is ignored. Then the task checks
        // for a completed single-app update, re-enables back, and measures the keyboard height
        // again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateDidComplete();
                setHardwareBackButtonEnable(true);
                //Update MaximumHeight(Keyboard Height)
                mSoftKeyboardStateHelper.setMaxHeight();
            }
        }, 1000);
        // Posts only for anonymous users; see postAnonNotificationAcknowledgement.
        postAnonNotificationAcknowledgement();
    }


    /**
     * Called when the activity receives a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Remember that we got here through a new intent so the base activity
        // is started again when the app is closed.
        mIsNewIntent = true;

        // Name of the app that the new intent asks for.
        String appName = intent.getStringExtra(kAppLaunchName);

        NotificationDataModel notification = null;
        Bundle notifyBundle = intent.getBundleExtra(kNotifyBundle);

        if(notifyBundle != null) {
            notification = getNotificationBySeqNo(notifyBundle.getString("seqNo"), AWContainerApp.mNotificationsData);
            // A notification found by seqNo is marked read here, and an anonymous acknowledgement
            // follows whether or not it was found.
            if(notification != null)
                AWContainerApp.mNotificationsController.markAsRead("" + notification.seqNo);
            postAnonNotificationAcknowledgement();
        }

        // Same app: the page resumes without reloading. The notification goes to the page listener
        // if one is set, otherwise to the queue.
        if(mAppName.equals(appName)) {
            mCordovaWebView.handleResume(true);
            if(notification != null)
                handleAppNotification(notification);
        }
        else {
            // Different app: loadWebApp loads it and handles the notification, and a new
            // RealmController follows for the new name.
            loadWebApp(appName, notification, null);
            mRealmController = new RealmController(mAppName);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                }
            }, 1000);
        }

        // Counts are refreshed on both branches.
        showNotificationCount(AWContainerApp.appConfig);
        // getIntent returns this newest intent from here on.
        setIntent(intent);
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The Cordova web view is destroyed and detached before the notification listener, the
        // push receiver and the deep-link receiver are removed.
        mCordovaWebView.handleDestroy();
        // The container that held the destroyed web view is emptied, when present.
        ViewGroup layout = (ViewGroup)findViewById(R.id.app_web_container);
        if (layout!=null) {
            layout.removeAllViews();
        }

        // Removed by mAppName, the name the listener was last registered under in loadWebApp.
        AWContainerApp.mNotificationsController.removeEventListener(mAppName);
        disableNotifications();
        unregisterDeepLinkReceiver();
    }

    /**
     * Components close through AWComponent; apps go through appClosed.
     */
    public void closeApp() {
        if("component".equals(mType))
        {
            new AWComponent().close(this);
        }
        else {
            appClosed();
        }
    }

    /**
     * Tells the launcher the app closed. If the activity was reached through onNewIntent, the base
     * activity is started first, and then this activity finishes.
     */
    public void appClosed() {
        AWContainerApp.mLauncher.appClosed(mAppName);
        if(mIsNewIntent) {
            Intent intent = new Intent(this, AWContainerApp.Application.getBaseActivityClass());
            startActivity(intent);
        }
        finish();
    }

    /**
     * Reloads the current mAppUrl, including any data query. Before onCreate creates the web view,
     * this does nothing.
     */
    public void refreshApp() {
        if (mCordovaWebView != null) {
            mCordovaWebView.loadUrl(mAppUrl);
        }
    }

    /*
     ***********************************************************************************
     * Bind / Release views to, from the view controllers.
     ***********************************************************************************
     */

    @Override
    protected void bindViewsToAppControllers() {
        // Pairs with releaseViewsFromAppControllers below.
        AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
    }

    /*
     ***********************************************************************************
     * Cordova Interface
     ***********************************************************************************
     */

    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Returning null tells Cordova this activity does not handle the message.
     */
    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     *
     * @param command           The command object
     * @param intent            The intent to start
     * @param requestCode       The request code that is passed to callback to identify the activity
     */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Records the plugin to call with the result and saves keepRunning before clearing it. The
        // request is then started through the Activity implementation directly.
        activityResultCallback = command;
        activityResultKeepRunning = keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Set the plugin to be called when a sub-activity exits.
     *
     * @param plugin            The plugin on which onActivityResult is to be called
     */
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Replaces the plugin that activityResult falls back to.
        this.activityResultCallback = plugin;
    }

    /**
     * The same cached pool is handed to every plugin that asks.
     */
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * CordovaInterfaceImpl is always told first, for plugins it tracks itself. Then the one-shot
     * ActivityResultCallback runs and is cleared; only when none is set does the recorded plugin
     * get the result.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        mCordovaInterface.onActivityResult(requestCode, resultCode, data);
        CordovaPlugin callbackPlugin = activityResultCallback;
        if(mActivityResultCallback != null) {
            mActivityResultCallback.onComplete(requestCode, resultCode, data);
            mActivityResultCallback = null;
        }
        else if (callbackPlugin != null) {
            callbackPlugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     ***********************************************************************************
     * Notification Handling
     ***********************************************************************************
     */

    // Provide the notification that opened this app (null if not opened by notification.
    public NotificationDataModel getOpeningNotification() {
        return mOpeningNotification;
    }

    // Provide the notification message by a listener method.
    public void openNotificationListener(final CallbackContext context, final boolean includeData) {
        // Replaces any earlier listener; loadWebApp clears it on each new load. With includeData,
        // the page gets a JSON object with message, seqno as text, and title and body only when
        // they are non-null; otherwise it gets the bare message. A JSONException is logged, and
        // the partly filled object is still sent.
        mAppNotificationReceiver = new AppNotificationReceiver() {
            public void onNotificationReceived(NotificationDataModel model) {

                PluginResult result;

                if(includeData) {
                    JSONObject notificationData = new JSONObject();
                    try {
                        notificationData.put("message", model.message);
                        notificationData.put("seqno", model.seqNo.toString());

                        if(model.title != null)
                            notificationData.put("title", model.title);
                        if(model.body != null)
                            notificationData.put("body", model.body);
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }

                    result = new PluginResult(PluginResult.Status.OK, notificationData);
                }
                else {
                    result = new PluginResult(PluginResult.Status.OK, model.message);
                }
                result.setKeepCallback(true);
                context.sendPluginResult(result);
            }
        };
    }

    // Provide notifications on the arrival of a new push notification message.
    public void enableNotifications(final CallbackContext callbackContext, final boolean includeData) {
        // Unregistering first keeps at most one push receiver and callback active.
        disableNotifications();
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        // Acts only on broadcasts that have extras, the notification-received action, and a target
        // equal to mAppName ignoring case. A match is sent in the same format as
        // openNotificationListener, marked read, and acknowledged by the anonymous or signed-in
        // path depending on the user.
        mPushNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                PluginResult result;
                Bundle extras = intent.getExtras();

                if ((extras != null) && "com.weldero.mobile.android.notification.received".equals(action)) {
                    NotificationDataModel notification = new NotificationDataModel(extras);

                    if (mAppName.equalsIgnoreCase(notification.target)) {
                        if(includeData) {
                            JSONObject notificationData = new JSONObject();
                            try {
                                notificationData.put("message", notification.message);
                                notificationData.put("seqno", notification.seqNo.toString());

                                if(notification.title != null)
                                    notificationData.put("title", notification.title);

                                if(notification.body != null)
                                    notificationData.put("body", notification.body);
                            } catch (JSONException e) {
                                DebugLog.d(TAG, e.getLocalizedMessage());
                            }

                            result = new PluginResult(PluginResult.Status.OK, notificationData);
                        }
                        else {
                            result = new PluginResult(PluginResult.Status.OK, notification.message);
                        }
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                        AWContainerApp.mNotificationsController.markAsRead("" + notification.seqNo);
                        if(AWContainerApp.appConfig.getIsAnonymousUser()) {
                            postAnonNotificationAcknowledgement();
                        } else {
                            postNotificationAcknowledgement();
                        }
                    }
                }
            }
        };

        // The filter action is the one checked again inside onReceive.
        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.notification.received");
        lbm.registerReceiver(mPushNotificationReceiver, intentFilter);
    }

    /**
     * The null check makes repeated calls harmless; each registered receiver is removed once.
     */
    public void disableNotifications() {
        if(mPushNotificationReceiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
            lbm.unregisterReceiver(mPushNotificationReceiver);
            mPushNotificationReceiver = null;
        }
    }

    /**
     * Drains the queue in arrival order, so a second call returns an empty array until more
     * arrive. For example, two queued notifications give a two-element array and an empty queue.
     * The format matches openNotificationListener.
     */
    public JSONArray getQueuedNotifications(boolean includeData){
        NotificationDataModel message;
        JSONArray messages = new JSONArray();
        if(!mAppNotifyQueue.isEmpty()) {
            while((message = mAppNotifyQueue.pollFirst()) != null) {
                if(includeData) {
                    JSONObject notificationData = new JSONObject();
                    try {
                        notificationData.put("message", message.message);
                        notificationData.put("seqno", message.seqNo.toString());

                        if(message.title != null)
                            notificationData.put("title", message.title);
                        if(message.body != null)
                            notificationData.put("body", message.body);
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }

                    messages.put(notificationData);
                }
                else
                    messages.put(message.message);
            }
        }
        return messages;
    }

    /**
     * Null clears the opening notification; a non-null one is marked read through its seqNo text.
     */
    public void setOpeningNotification(NotificationDataModel notification) {
        mOpeningNotification = notification;

        // Mark the notification as read.
        if(notification != null) {
            AWContainerApp.mNotificationsController.markAsRead("" + notification.seqNo);
        }
    }

    /**
     * Clears the opening notification; with null nothing is marked read.
     */
    public void clearOpeningNotification() {
        setOpeningNotification(null);
    }

    /**
     * A null notification is ignored. With no listener and no queue, that is before the first
     * load, the notification is dropped.
     */
    private void handleAppNotification(NotificationDataModel notification) {
        if(notification != null) {
            if (mAppNotificationReceiver != null) {
                mAppNotificationReceiver.onNotificationReceived(notification);
            } else if (mAppNotifyQueue != null) {
                mAppNotifyQueue.add(notification);
            }
        }
    }

    /**
     * Returns null when seqNo or the list is null. seqNo must be a decimal long; other text makes
     * Long.parseLong throw NumberFormatException. For example, "42" looks up entry 42.
     */
    public NotificationDataModel getNotificationBySeqNo(String seqNo, NotificationsListDataModel notifications) {
        NotificationDataModel notification = null;

        if(seqNo == null)
            return notification;

        if(notifications == null)
            return notification;

        long seq = Long.parseLong(seqNo);
        notification = notifications.get(seq);

        return notification;
    }

    /**
     * Only anonymous users post this way, and the session's client id goes with the
     * acknowledgement.
     */
    void postAnonNotificationAcknowledgement(){
        if(AWContainerApp.appConfig.getIsAnonymousUser()) {
            AWContainerApp.mNotificationsController.postAcknowledgement(
                    mAppName,
                    AWContainerApp.mSessionController.getClientId(),
                    AWContainerApp.mNotificationsController,
                    AWContainerApp.mPrefsController,
                    new HttpRequestTask());
        }
    }

    /**
     * Only signed-in users post this way, and the client id is sent as null.
     */
    void postNotificationAcknowledgement(){
        if(!AWContainerApp.appConfig.getIsAnonymousUser()) {
            AWContainerApp.mNotificationsController.postAcknowledgement(
                    mAppName,
                    null,
                    AWContainerApp.mNotificationsController,
                    AWContainerApp.mPrefsController,
                    new HttpRequestTask());
        }
    }

    /*
     ***********************************************************************************
     * Top bar button management
     ***********************************************************************************
     */

    public String getAppName() {
        return mAppName;
    }
    public String getType() {
        return mType;
    }

    /**
     * The button shows if back is enabled and the web view has history, or if back is enabled and
     * this is a component, or if callback and retain are both on. For example, callback plus
     * retain shows it even with back disabled.
     */
    public void updateBackButton() {

        if(mBackButton != null) {

            boolean showBackButton = (mBackButtonEnabled && mCordovaWebView.canGoBack())      // "normal" go back in the web view scenario
                    || (mBackButtonEnabled && mType.equalsIgnoreCase("component")) // "normal" return to launcher scenario
                    || (mBackButtonCallback && mBackButtonRetain);                            // custom processing must be enabled

            mBackButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enabling shows the BACK image on LEFT_ONE. Disabling restores the side-menu default.
     */
    public void enableBackButton(boolean enabled) {
        mBackButtonEnabled = enabled;

        if(mBackButtonEnabled){
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.BACK);
        } else {
            setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        }
    }

    /**
     * In callback mode the current top-bar config is sent. It is read before
     * enableBackButton(false) runs, so without retain it still reports backButtonVisible as true.
     * Otherwise, on the UI thread, the web view goes back one history entry and the back button is
     * disabled, so each enable covers one step.
     */
    public void backButtonTap() {
        if(mBackButtonCallback) {
            if(mBackButtonReceiver != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, getTopBarConfig());
                if(mBackButtonRetain)
                    result.setKeepCallback(true);
                else
                    enableBackButton(false);

                mBackButtonReceiver.sendPluginResult(result);
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCordovaWebView.canGoBack()) {
                        mCordovaWebView.backHistory();
                    }

                    enableBackButton(false);
                }
            });
        }
    }

    /**
     * Delegates header masking to the layout controller.
     */
    public void maskHeader(boolean mask) {
        mLayoutController.maskHeader(mask);
    }

    /**
     * Without a callback, taps on custom buttons only set mMockButtonWasTapped.
     */
    public void setHeaderButtons(JSONArray configs) {
        setHeaderButtons(configs, null);
    }

    /**
     * The custom set is cleared and the callback replaced on every call. Entries with function
     * "custom" take an image index, "text" takes a label, and any other function restores the
     * default and drops the claim. A malformed entry is logged and skipped, and later entries
     * still apply. Buttons not listed keep their appearance, but they lose their claim because the
     * set was cleared.
     */
    public void setHeaderButtons(JSONArray configs, CallbackContext context) {

        mButtonsWithCustomHandler.clear();
        mHeaderButtonsCordovaCallback = context;

        if(configs.length() > 0) {
            for (int i = 0; i < configs.length(); i++) {
                try {
                    JSONObject obj = configs.getJSONObject(i);
                    String type = obj.getString("function");
                    int button = obj.getInt("button");

                    if ("custom".equals(type)) {
                        int image = obj.getInt("image");
                        LayoutController.ButtonName buttonName = LayoutController.ButtonName.getButtonName(button);
                        LayoutController.ButtonImage buttonImage = LayoutController.ButtonImage.getButtonImage(image);

                        mLayoutController.setButtonAppearance(buttonName, buttonImage);
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(button));
                        mButtonsWithCustomHandler.add(LayoutController.ButtonName.getButtonName(button));
                    } else if ("text".equals(type)) {
                        LayoutController.ButtonName  buttonName = LayoutController.ButtonName.getButtonName(button);
                        String buttonText = obj.getString("text");

                        mLayoutController.setButtonText(buttonName, buttonText);
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(button));
                        mButtonsWithCustomHandler.add(LayoutController.ButtonName.getButtonName(button));
                    } else {
                        setHeaderButtonToDefault(LayoutController.ButtonName.getButtonName(button));
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(button));
                    }
                } catch (JSONException e) {
                    DebugLog.d(TAG, "setHeaderButtons", e);
                }
            }
        }
        else {
            // An empty array resets all four buttons and the tap handlers.
            setupHeaderView();
        }
    }

    /**
     * A missing or empty title leaves the current title unchanged. "callback", "retain" and
     * "backButtonVisible" each default to false, so a config that omits backButtonVisible disables
     * the back button. The receiver is replaced on every call.
     */
    public void setTopBarConfig(JSONObject config, CallbackContext context) {
        mBackButtonReceiver = context;

        String title = config.optString("title");
        if(!StringUtil.isNullOrEmpty(title)) {
            showAppTitle(title);
        }

        boolean callback = config.optBoolean("callback", false);
        boolean retain = config.optBoolean("retain", false);
        mBackButtonCallback = callback;
        mBackButtonRetain = retain;

        boolean backButtonVisible = config.optBoolean("backButtonVisible", false);
        enableBackButton(backButtonVisible);
    }

    /**
     * Reports the current title text, when a title view has been found, together with the three
     * back-button flags that setTopBarConfig sets.
     */
    public JSONObject getTopBarConfig() {

        JSONObject config = new JSONObject();
        try {
            if(mTopBarTitle != null) {
                config.put("title", mTopBarTitle.getText().toString());
            }

            config.put("backButtonVisible", mBackButtonEnabled);
            config.put("callback", mBackButtonCallback);
            config.put("retain", mBackButtonRetain);
        } catch (JSONException e) {
            DebugLog.d(TAG, "getTopBarConfig", e);
        }

        return config;
    }

    /**
     * Builds the side-menu app commands from the page's array, then updates the separator.
     */
    public void configureAppCommands(JSONArray config) {
        mLayoutController.buildAppNavigation(config);
        mLayoutController.setGroupSeparatorVisibility();
    }

    /**
     * Later side-menu commands go to this kept callback.
     */
    public void enableMenus(CallbackContext context) {
        mMenuReceiver = context;
    }

    /**
     * Commands are dropped while no receiver is registered. Otherwise each one is sent with the
     * callback kept for the next.
     */
    public void doAppMenuCommand(String command) {
        if(mMenuReceiver != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, command);
            result.setKeepCallback(true);
            mMenuReceiver.sendPluginResult(result);
        }
    }

    /**
     * The old receiver is unregistered first, so only one receiver and one callback exist at a
     * time. Only a deep-link broadcast with a non-null launchUrl extra is forwarded, and the
     * callback is kept.
     */
    public void registerDeepLinkReceiver(CallbackContext context) {

        unregisterDeepLinkReceiver();
        mDeepLinkCallback = context;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        mDeepLinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("com.weldero.mobile.android.deeplink.received".equals(action)) {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        String launchUrl = extras.getString("launchUrl");
                        if(launchUrl != null) {
                            PluginResult result = new PluginResult(PluginResult.Status.OK, extras.getString("launchUrl"));
                            result.setKeepCallback(true);
                            mDeepLinkCallback.sendPluginResult(result);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.deeplink.received");
        lbm.registerReceiver(mDeepLinkReceiver, intentFilter);
    }

    /**
     * The callback is cleared even when no receiver was registered.
     */
    public void unregisterDeepLinkReceiver() {
        mDeepLinkCallback = null;
        if(mDeepLinkReceiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
            lbm.unregisterReceiver(mDeepLinkReceiver);
            mDeepLinkReceiver = null;
        }
    }

    /**
     * Reads through mCordovaWebView, so it requires onCreate to have run.
     */
    public PluginManager getPluginManager() {
        return mCordovaWebView.getPluginManager();
    }

    /**
     * Creates a plain WebView, not a Cordova one, loads the URL, and adds it to every AWWebView
     * child of the swipe container. If there is no such child, the page is not attached anywhere.
     */
    public void setPageUrl(String url) {

        WebView newPage = new WebView(this);
        newPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        newPage.loadUrl(url);

        newPage.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Add the new page to each AWWebView in the swipe container.
        for (int i = 0; i < mSwipeContainer.getChildCount(); i++) {
            if (mSwipeContainer.getChildAt(i) instanceof AWWebView) {
                ViewGroup child = (ViewGroup) mSwipeContainer.getChildAt(i);
                child.addView(newPage);
            }
        }
    }

    /**
     * Any call throws UnsupportedOperationException.
     */
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Any call throws UnsupportedOperationException, so plugins cannot query permissions through
     * this activity.
     */
    public boolean hasPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwards the result to CordovaInterfaceImpl, which routes it to the plugin that asked. A
     * JSONException is logged through both loggers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            mCordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            String errorMessage = "JSONException: Parameters fed into the method are not valid";
            LOG.d(TAG, errorMessage);
            DebugLog.d(TAG, "onRequestPermissionsResult", e);
        }
    }

    /**
     * show an external website in a modal view
     *
     * @param URL    URL to load
     * @param title  title of the view
     * @param closeButtonTitle  The title of the close button
     */
    public void showModalExternalWebview(final String URL, String title, String closeButtonTitle, JSONObject headersObj) {

        // Headers, when given, travel as a single JSON string in the "headers" extra.
        Intent intent = new Intent(this, ModalExternalWebviewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", URL);
        intent.putExtra("closeTitle", closeButtonTitle);

        // Add any headers to the intent.
        if(headersObj != null) {
            intent.putExtra("headers", headersObj.toString());
        }

        startActivity(intent);
    }
    /**
     * show an App in a modal view
     *
     * @param URL    URL to load
     * @param title  title of the view
     * @param closeButtonTitle  The title of the close button
     */
    public void showModalAppWebView(final String URL, String title, String closeButtonTitle) {

        // Also passes the current app name and type, so the modal activity knows which app opened
        // it.
        Intent intent = new Intent(this, ModalAppWebviewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", URL);
        intent.putExtra("closeTitle", closeButtonTitle);
        intent.putExtra("appName", mAppName);
        intent.putExtra("type", mType);

        startActivity(intent);
    }


    /*
     ***********************************************************************************
     * Button actions
     ***********************************************************************************
     */

    public void toggleHamburgerMenu() {
        // Opens or closes the side drawer.
        mLayoutController.toggleSideView();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored until the delayed task in onResume re-enables them.
        if(getHardwareBackButtonEnabled()) {
            super.onBackPressed();
        } else {
            Log.d(TAG,"View resume not finished...");
        }
    }

    public void setHardwareBackButtonEnable(boolean enabled) {
        mHardwareBackButtonEnabled = enabled;
    }

    public boolean getHardwareBackButtonEnabled() {
        return mHardwareBackButtonEnabled;
    }

    /**
     * Used once: activityResult clears it after the first result.
     */
    public void setAppWorksActivityResultCallback(ActivityResultCallback callback){
        mActivityResultCallback = callback;
    }

    /**
     * Returns null before onCreate.
     */
    public RealmController getRealmController(){
        return mRealmController;
    }
}
