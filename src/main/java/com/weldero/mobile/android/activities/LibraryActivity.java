package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

/**
 * LibraryActivity, creates and manages the library view controller
 */
public class LibraryActivity extends AWActivity {
    /**
     * Created in showLibraryPage during onCreate; every load callback below dereferences it, so it
     * must exist before any fetch starts.
     */
    private LibraryViewController mViewController;
    private ComponentInstallController componentInstallController;

    /**
     * Shows the library view (app_library.xml),
     * binds view controller with app controller,
     * and fetches all apps from gateway for updating all app details like app name, version, etc.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied right after super.onCreate so fade in and fade out replace the default
        // transition into this screen.
        int startAnimation = R.anim.fade_in;
        int endAnimation = R.anim.fade_out;
        overridePendingTransition(startAnimation, endAnimation);

        // Order matters: the view controller must be created and bound before the fetch, whose
        // callbacks refresh it.
        showLibraryPage();
        triggerFetchAppList();

    }

    /**
     * Prepares view controller and loads app list and icons from cache
     * then calls requestGatewayAppList to fetch and cache updated app list from gateway
     */
    @Override
    protected void onNewIntent(Intent intent) {
        bindViewsToAppControllers();
        // Cached list first, then the gateway list. The view refreshes only after the gateway load
        // succeeds, and either error leaves it as it was.
        AWContainerApp.mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
                    @Override
                    public void onLoaded() {
                        mViewController.refreshView();
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Returning to this activity fetches again, reauthenticating first when the session has
        // lapsed.
        triggerFetchAppList();
    }

    public void triggerFetchAppList() {
        // only attempt to update the app list if the session is valid
        if (getSessionController().isSessionValid()) {
            doFetchAppList();
        } else { // get session timeout, reauthenticate and then do a fetch
            // On failure nothing is fetched.
            getSessionController().reauthenticate(this, new SessionController.ReauthenticationCallback() {
                @Override
                public void onSuccess() {
                    doFetchAppList();
                }

                @Override
                public void onFail() {
                }
            });
        }
    }


    /**
     * Fetches all the apps from gateway
     */
    private void doFetchAppList() {
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                // Created on the first successful load and reused by later ones.
                if (componentInstallController == null) {
                    componentInstallController = new ComponentInstallController();
                }
                componentInstallController.updateComponents();
                mViewController.refreshView();
                // The refresh indicator is cleared on both success and error, so a pull-to-refresh
                // stops spinning after either response.
                mViewController.mSwipeContainer.setRefreshing(false);
            }

            @Override
            public void onError() {
                mViewController.refreshView();
                mViewController.mSwipeContainer.setRefreshing(false);
            }
        });
    }


    /**
     * Shows library activity and the tab bar and top bar attached to this layout
     */
    private void showLibraryPage() {
        addLayoutWithAccessories(R.layout.app_library, R.layout.top_bar_main);
        // The casts require the layout controller's content view and header to be ViewGroups, and
        // the header to hold page_title.
        ViewGroup container = (ViewGroup) mLayoutController.getContentView();
        ViewGroup header = (ViewGroup) mLayoutController.getHeaderView();
        TextView title = (TextView) header.findViewById(R.id.page_title);
        title.setText(getResources().getString(R.string.app_page_library));
        mViewController = new LibraryViewController(this, container);
        bindViewsToAppControllers();
    }

    @Override
    protected void bindViewsToAppControllers() {
        AWContainerApp.mAppListController.bindToViewController(mViewController);
        AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        // Mirrors bindViewsToAppControllers; each controller is released from the same view
        // controller it was bound to.
        AWContainerApp.mAppListController.releaseViewController(mViewController);
        AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Opens up the AppSorterActivity
     * (List of available apps for drag and drop, and reordering)
     */
    public void showAppSorter() {
        Intent intent = new Intent(this, AppSorterActivity.class);
        startActivity(intent);
    }

    public LibraryViewController getViewController() {
        return mViewController;
    }

}
