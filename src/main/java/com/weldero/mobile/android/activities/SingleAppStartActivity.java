/*
 * Starts the one app configured for single-app mode, installing or updating it first when needed.
 * onCreate reads the app name from config and keeps a notification bundle when the launch intent
 * names that same app. It then looks the app up in the shared app list, waiting one second when it
 * is absent. proceedToLaunch chooses between launching directly, installing a bundled default
 * version, or installing from the gateway. Each install path calls back into a launch or into the
 * error state. The retry button reloads the gateway app list and then starts a gateway install
 * again.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.DefaultAppInstaller;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

public class SingleAppStartActivity extends AWActivity {

    private static final String TAG = "SingleAppStartActivity";

    private String mAppName = null;

    private final DefaultAppInstaller defaultAppInstaller = new DefaultAppInstaller();

    private Button mRetryButton;

    /**
     * Handed to the launcher. It stays null unless the intent's launch_app_name equals the single
     * app's name.
     */
    private Bundle mLaunchNotification = null;

    @Override
    public void activityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_startup);

        mAppName = AWContainerApp.appConfig.getSingleAppName();

        mRetryButton = (Button) findViewById(R.id.startup_retry_button);

        AWContainerApp.setBackgroundGradient(findViewById(R.id.startup_page));

        addEventListeners();

        configureLogo();

        Intent thisIntent = getIntent();
        // Both extras are required, and a bundle aimed at a different app is dropped.
        if (thisIntent.hasExtra("launch_app_name") && thisIntent.hasExtra("notify_bundle")) {
            String launchAppName = thisIntent.getStringExtra("launch_app_name");
            Bundle notifyBundle = thisIntent.getBundleExtra("notify_bundle");
            if (mAppName.equals(launchAppName)) {
                mLaunchNotification = notifyBundle;
            }
        }

        AppDataModel app = AWContainerApp.mAppsListData.get(mAppName);

        // After the delay the lookup is repeated once, using the installed list first when working
        // offline. If it is still null, canLaunchApp fails and only the anonymous fallbacks or the
        // error state remain.
        if (app == null) {
            // Give the app list data a moment to become available
            new Handler().postDelayed(() -> {
                if (AWContainerApp.mSessionController.isWorkingOffline()) {
                    AWContainerApp.mAppListController.useInstalledAppList();
                }
                proceedToLaunch(AWContainerApp.mAppsListData.get(mAppName));
            }, 1000);
        } else {
            proceedToLaunch(app);
        }
    }
    private void configureLogo() {

        ImageView combinedLoginImage = (ImageView) findViewById(R.id.login_combined_image);
        ImageView brandImage = (ImageView) findViewById(R.id.login_brand_image);
        TextView appTitle = (TextView) findViewById(R.id.login_app_name);

        if (AWContainerApp.appConfig.getLoginUseCombinedImage()) {
            if (brandImage != null) {
                brandImage.setVisibility(View.GONE);
            }
            if (appTitle != null) {
                appTitle.setVisibility(View.GONE);
            }
            if (combinedLoginImage != null) {
                combinedLoginImage.setVisibility(View.VISIBLE);
            }
        } else {

            if (appTitle != null) {
                appTitle.setText(AWContainerApp.appConfig.getLoginHeading());
                appTitle.setVisibility(View.VISIBLE);
            }

            if (brandImage != null) {
                brandImage.setVisibility(View.VISIBLE);
            }

            if (combinedLoginImage != null) {
                combinedLoginImage.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Checked in order: whether the app may launch; for anonymous logins, a cached list entry and
     * then a bundled default; otherwise the error state. A launchable app then goes through the
     * version check below.
     */
    private void proceedToLaunch(AppDataModel app) {

        if (!canLaunchApp(app)) {
            if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
                if (AWContainerApp.mAppListController.getCacheList().containsKey(mAppName)) {
                    AWContainerApp.mAppsListData.put(mAppName, AWContainerApp.mAppListController.getCacheList().get(mAppName));
                    startTheApp();
                    finish();
                    return;
                } else if (defaultAppInstaller.getDefaultAppVersion(mAppName) != null) {
                    startLocalInstall();
                    return;
                }
            }
            postAppError();
            return;
        }


        String defaultAppVersion = defaultAppInstaller.getDefaultAppVersion(mAppName);
        // needToUpdate requires a bundled default version; when none exists, the choice rests on
        // isRunnable alone.
        boolean needToUpdate = (defaultAppVersion != null) && AppCompareHelper.isNewerVersion(defaultAppVersion, app.version);
        if (!needToUpdate && app.isRunnable()) {
            // A runnable app with no bundled update is installed from the gateway first only when
            // auto-update is configured and its status is "updatable". That install's success
            // re-enters proceedToLaunch.
            if (AWContainerApp.appConfig.getIsSingleAppAutoUpdate() && "updatable".equals(app.installStatus)) {
                beginAppInstall();
            } else {
                startTheApp();
                finish();
            }
        } else if(defaultAppInstaller.isDefaultAppAvailable(mAppName)){
            defaultAppInstaller.compareVersions(new DefaultAppInstaller.defaultInstallVersionCallback() {
                @Override
                public void useLocal() {
                    DebugLog.d(TAG, "Local version is newer or equal... installing local version");
                    startLocalInstall();
                }

                @Override
                public void useRemote() {
                    DebugLog.d(TAG, "Gateway version is newer... installing gateway version");
                    beginAppInstall();
                }

                @Override
                public void error(DefaultAppInstaller.ErrorCode errorCode) {
                    if(errorCode == DefaultAppInstaller.ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE){
                        DebugLog.d(TAG, "Obtaining gateway app version failed... installing default version");
                        startLocalInstall();
                    }
                }
            });
        } else {
            beginAppInstall();
        }
    }

    /**
     * Null or non-viewable apps fail. Anonymous logins pass. Others need an online session, or
     * offline work with availableOffline set; for example, offline with availableOffline false
     * gives false.
     */
    private boolean canLaunchApp(AppDataModel app) {
        if (app == null) {
            return false;
        }

        if (!app.isViewable()) {
            return false;
        }

        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            return true;
        }

        return AWContainerApp.mSessionController.isSignedInOnline() ||
                (AWContainerApp.mSessionController.isWorkingOffline() && app.availableOffline);
    }

    /**
     * Installs the bundled version. complete launches and finishes, INSTALLATION_ERROR falls back
     * to a gateway install, and other error codes do nothing.
     */
    private void startLocalInstall() {
        defaultAppInstaller.installDefaultApp(new DefaultAppInstaller.defaultInstallerCallback() {
            @Override
            public void appInstalled(String appName) {

            }

            @Override
            public void complete() {
                startTheApp();
                finish();
            }

            @Override
            public void error(DefaultAppInstaller.ErrorCode errorCode) {
                if(errorCode == DefaultAppInstaller.ErrorCode.INSTALLATION_ERROR){
                    DebugLog.d(TAG, "Default install failed... installing gateway version");
                    beginAppInstall();
                }
            }
        });
    }

    /**
     * Replaces "$1" in the wait text with the display name. On success, the model read here before
     * the install is passed back into proceedToLaunch; failure, or no model at all, shows the
     * error state.
     */
    private void beginAppInstall() {
        AppDataModel app = AWContainerApp.mAppsListData.get(mAppName);
        if (app != null) {
            String msg = getResources().getString(R.string.app_update_body).replace("$1", app.displayName);
            ((TextView) findViewById(R.id.startup_wait)).setText(msg);

            AppInstallController installController = new AppInstallController(this, mAppName, "app");
            installController.setCompleteCallback(success -> {
                if (success) {
                    proceedToLaunch(app);
                } else {
                    postAppError();
                }
            });
            installController.startInstall();
        } else {
            postAppError();
        }
    }

    /**
     * Shows the message, hides the spinner and reveals the retry button; retry() reverses each of
     * these.
     */
    private void postAppError() {
        ((TextView) findViewById(R.id.startup_error)).setText(R.string.app_install_error);
        findViewById(R.id.startup_error_container).setVisibility(View.VISIBLE);
        findViewById(R.id.startup_spinner).setVisibility(View.INVISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
    }

    private void retry() {
        ((TextView) findViewById(R.id.startup_error)).setText("");
        findViewById(R.id.startup_error_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.startup_spinner).setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.INVISIBLE);

        // The gateway list is refreshed first so beginAppInstall reads a current entry from
        // mAppsListData.
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                beginAppInstall();
            }

            @Override
            public void onError() {
                postAppError();
            }
        });
    }

    private void startTheApp() {
        // Reads the name from config again rather than using mAppName; both come from
        // getSingleAppName.
        AWContainerApp.mLauncher.launchApp(this, AWContainerApp.appConfig.getSingleAppName(), mLaunchNotification, null);
    }

    protected void addEventListeners() {
        mRetryButton.setOnClickListener(v -> retry());
    }
}
