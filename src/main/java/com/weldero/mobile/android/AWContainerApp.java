/*
 * Starts the app: onCreate creates the shared models and controllers held in static fields, reads
 * configuration and restrictions, then starts watching activities and the default network.
 * Activity callbacks keep the current activity and a count of started activities, which
 * isInForeground reads. Network changes run onNetworkChanged, which tests the connection again,
 * may show the lost-network dialog through onGatewayLost, and then updates the session's network
 * status. Cookies gathered through saveCookie are copied into the WebView store by
 * updateWebViewCookies, and resetOnWipe empties the shared state between users.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NetworkLostDialogActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SingleAppStartActivity;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.ComponentManager;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.models.AutoLogoutModel;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Application: builds the shared controllers and models once, in the order their field
 * initialisers need, and keeps the current activity and the network state.
 */
public class AWContainerApp extends Application {
    private static final String TAG = "AWContainerApp";

    /**
     * Set first in onCreate, so static helpers and other classes can reach the Application
     * instance and its methods.
     */
    public static AWContainerApp Application;
    public static AppConfig appConfig;
    public static PrefsController mPrefsController;
    public static SessionController mSessionController;
    public static MdmPolicyDataModel mMdmPolicyDataModel;
    public static MDMPolicyController mMdmPolicyController;
    public static LocationController mLocationController;
    public static AppListController mAppListController;
    public static NotificationsController mNotificationsController;
    public static LauncherController mLauncher;
    public static AuditRequestController mAuditRequestController;
    public static FileManager mFileManager;
    public static ComponentManager mComponentManager;
    public static OtdsLoginUrlModel mOtdsLoginUrlData;
    public static UserDataModel mUserData;
    public static ClientDataModel mClientData;
    public static DeviceDataModel mDeviceData;
    public static AutoLogoutModel mAutoLogoutModel;
    public static AppListDataModel mAppsListData;
    public static AppListDataModel mComponentsListData;
    public static NotificationsListDataModel mNotificationsData;
    public static ArrayList<DocumentPageModel> mDocumentPageModels;

    /**
     * Cookies by name, in the order first saved; saving a name again replaces its value but keeps
     * its place. Every access locks the map itself.
     */
    private static final Map<String, String> mCookies = new LinkedHashMap<>();

    /**
     * The last activity created or resumed; null once it is destroyed and no other activity has
     * taken its place.
     */
    public Activity currentActivity;
    /**
     * Started minus stopped activities, counted by ActivityTracker; positive while at least one
     * activity is started.
     */
    private int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Application = this;

        appConfig = new AppConfig();
        appConfig.init(this, getResources());
        appConfig.setApplicationId(getPackageName());

        mPrefsController = PrefsController.getInstance();
        // Initialised here, before the restrictions below are written through it.
        mPrefsController.init(this);

        mAppsListData = new AppListDataModel();
        mComponentsListData = new AppListDataModel();
        mNotificationsData = new NotificationsListDataModel();
        mDocumentPageModels = new ArrayList<>();
        mAutoLogoutModel = new AutoLogoutModel();
        mOtdsLoginUrlData = new OtdsLoginUrlModel();
        mUserData = new UserDataModel();
        mClientData = new ClientDataModel();
        mDeviceData = new DeviceDataModel();
        mMdmPolicyDataModel = MdmPolicyDataModel.getInstance();

        mFileManager = FileManager.getInstance();
        mAuditRequestController = AuditRequestController.getInstance();
        mSessionController = SessionController.getInstance();
        mMdmPolicyController = MDMPolicyController.getInstance();
        mMdmPolicyController.init();
        mLocationController = LocationController.getInstance();
        mAppListController = AppListController.getInstance();
        mNotificationsController = NotificationsController.getInstance();
        mLauncher = LauncherController.getInstance();
        mComponentManager = ComponentManager.getInstance();

        DebugLog.enableDebug(this, appConfig);
        new AppRestrictions().consumeRestrictions(this, mPrefsController);

        registerActivityLifecycleCallbacks(new ActivityTracker());
        mSessionController.testNetworkConnection(this);
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Both availability and loss go through onNetworkChanged, which decides by testing the
            // connection again rather than by which callback fired.
            connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) { onNetworkChanged(); }

                @Override
                public void onLost(Network network) { onNetworkChanged(); }
            });
        }
    }

    private void onNetworkChanged() {
        // With no connection the user is told (if signed in online) before the status is updated;
        // updateNetworkStatus runs in either case.
        if (!mSessionController.testNetworkConnection(this)) {
            onGatewayLost();
        }
        mSessionController.updateNetworkStatus();
    }

    /** The server can no longer be reached while signed in: NetworkLostDialogActivity tells the user. */
    public void onGatewayLost() {
        // Shown only to a user signed in online, and not again while the dialog is already the
        // current activity. NEW_TASK is needed because the start comes from the Application
        // context, not from an activity.
        if (mSessionController.isSignedInOnline() && !(currentActivity instanceof NetworkLostDialogActivity)) {
            startActivity(new Intent(this, NetworkLostDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void setBackgroundGradient(View view) {
        // A null view is ignored; otherwise the configured start colour at the top fades to the
        // end colour at the bottom.
        if (view == null) {
            return;
        }
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{appConfig.getBackgroundStart(), appConfig.getBackgroundEnd()});
        view.setBackground(gradient);
    }

    public static void saveCookie(String name, String value) {
        synchronized (mCookies) {
            mCookies.put(name, value);
        }
    }

    /**
     * Hands the cookies that the gateway set to the WebView cookie store for the current server.
     */
    public static void updateWebViewCookies() {
        String server = new ServerController().getServer();
        // Without a saved server there is no URL to attach cookies to, so nothing is copied.
        if (StringUtil.isNullOrEmpty(server)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        synchronized (mCookies) {
            for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
                // Each entry becomes one name=value cookie for the server URL; e.g. a saved SID
                // with value abc gives setCookie(server, "SID=abc"). Entries stay in the map, so a
                // later call sets them again.
                cookieManager.setCookie(server, cookie.getKey() + "=" + cookie.getValue());
            }
        }
    }

    public static boolean isInstalled(String appName) {
        // An app counts as installed when its contents folder exists, whatever it holds.
        return mFileManager.getAppContentsFolder(appName).exists();
    }

    public boolean isInForeground() {
        // True while some started activity has not yet been stopped; e.g. two started and one
        // stopped leaves 1, so the app is in the foreground.
        return mStartedActivities > 0;
    }

    public boolean isTablet() {
        // Read from a resource, so the value comes from whichever resource qualifiers match the
        // device.
        return getResources().getBoolean(R.bool.isTablet);
    }

    public Class<?> getBaseActivityClass() {
        // Single-app mode wins over the start-screen preference.
        if (appConfig.isInSingleAppMode()) {
            return SingleAppStartActivity.class;
        }
        String startScreen = mPrefsController.getPrefString(PrefsController.kPrefStartScreen,
                PrefsController.kPrefStartScreenLibrary);
        // Only the kPrefStartScreenActivity value selects NotificationsActivity; the default and
        // any other stored value give LibraryActivity.
        return PrefsController.kPrefStartScreenActivity.equals(startScreen)
                ? NotificationsActivity.class : LibraryActivity.class;
    }

    public void refreshGCMToken() {
        // Hands the token from FirebaseMessaging to receiveGCMToken, which saves it and
        // re-registers the client when signed in.
        receiveGCMToken(FirebaseMessaging.getInstance().getToken());
    }

    /**
     * Keeps the push token and, when signed in, registers the client again so that the gateway
     * sends pushes to it.
     */
    public void receiveGCMToken(String token) {
        mPrefsController.setPrefString(PrefsController.kPrefGcmToken, token);
        // Kept in the device data too, so resetOnWipe can write it back after the prefs are
        // cleared.
        mDeviceData.cloudPushKey = token;
        if (mSessionController.isSignedInOnline()) {
            mSessionController.sendClientProfile();
        }
    }

    /**
     * Drops what the previous user left in memory after WipeController cleared files and prefs.
     */
    public void resetOnWipe(boolean isNewUser) {
        // Pending app-list and notification requests are cancelled before their lists are emptied.
        cancelPendingRequests();
        // These models are cleared in place, so every holder of them sees them empty; mUserData
        // instead gets a new object, and old references to it keep the old data.
        mAppsListData.clear();
        mComponentsListData.clear();
        mNotificationsData.clear();
        mDocumentPageModels.clear();
        mUserData = new UserDataModel();
        synchronized (mCookies) {
            mCookies.clear();
        }
        // Writes the push token back from device data into the wiped prefs, so the token survives
        // the wipe.
        mPrefsController.setPrefString(PrefsController.kPrefGcmToken, mDeviceData.cloudPushKey);
        mMdmPolicyController.init();
        // isNewUser only reaches this log line.
        DebugLog.d(TAG, "Reset after wipe, new user: " + isNewUser);
    }

    public void cancelPendingRequests() {
        mAppListController.cancelPendingRequests();
        mNotificationsController.cancelPendingRequests();
    }

    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Set on creation as well as on resume, so the newest activity is current even before
            // it resumes.
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only if the destroyed activity is still the current one; e.g. A starts B, B
            // resumes and becomes current, then A is destroyed and B stays current.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
