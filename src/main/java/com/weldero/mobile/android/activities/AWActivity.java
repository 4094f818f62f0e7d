/*
 * Base for the app's main screens. It fixes the screen orientation from config and forwards a
 * pending settings update to SettingsActivity. It builds the shared frame with a side menu, an app
 * switcher and optional content and header layouts. While resumed, it listens for local
 * connection-status broadcasts and retests the server connection, then animates an offline bar to
 * match. Subclasses hook into stop and restart to detach and reattach views, and receive every
 * activity result through activityResult.
 */
package com.weldero.mobile.android.activities;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.SettingsUpdate;
import com.weldero.mobile.android.viewControllers.LauncherViewController;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.viewControllers.NavMenuViewController;

@SuppressWarnings("EmptyMethod")
public abstract class AWActivity extends AutoLogoutActivity {

    public LayoutController mLayoutController = null;
    public NavMenuViewController mNavController = null;
    public LauncherViewController mLaunchViewController = null;
    // Monitor network status changes
    private BroadcastReceiver mNetStatReceiver = null;
    /**
     * Set while a connection test is pending, so that resume and broadcasts arriving together
     * start only one test.
     */
    private boolean testConnectionInProgress = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Should the screen rotate for this activity?
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Each device type has its own config flag. When rotation is not allowed, the screen is
        // locked to portrait; otherwise the orientation is left as the system chooses.
        if (isTablet) {
            if (false == AWContainerApp.appConfig.getAllowRotationTablet() ) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (false == AWContainerApp.appConfig.getAllowRotationPhone() ) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // If the launching intent carries a settings update, SettingsActivity opens on top of this
        // screen and receives it under the key settings.update.
        SettingsUpdate settingsUpdate = SettingsUpdate.getSettingsUpdate(getIntent());
        if(settingsUpdate != null) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("settings.update", settingsUpdate);
            startActivity(intent);
        }
    }


    protected void addLayoutWithAccessories(Integer mainLayoutId, Integer headerLayoutId)
    {
        addLayoutWithAccessories(R.layout.main_frame, mainLayoutId, headerLayoutId);
    }


    /**
     * The side menu and app switcher are always loaded. Content and header load only when their
     * ids are not null. The nav and launcher controllers are built last because they need the side
     * and top views to exist.
     */
    protected void addLayoutWithAccessories(int mainFrameLayoutId, Integer mainLayoutId, Integer headerLayoutId)
    {
        mLayoutController = new LayoutController(this, mainFrameLayoutId);
        mLayoutController.loadSideLayout(R.layout.side_menu);
        mLayoutController.loadTopLayout(R.layout.app_switcher);
        if (null != mainLayoutId) {
            mLayoutController.loadContentLayout(mainLayoutId);
        }
        if (null != headerLayoutId) {
            mLayoutController.loadHeaderLayout(headerLayoutId);
        }


        mNavController = new NavMenuViewController(this, (ViewGroup) mLayoutController.getSideView());
        mLaunchViewController = new LauncherViewController(this, (ViewGroup) mLayoutController.getTopView(), AWContainerApp.mLauncher);
    }


    public SessionController getSessionController()
    {
        return AWContainerApp.mSessionController;
    }


    /**
     * Animate the offline indicator based on the online state.
     */
    public void indicateOffline(boolean offline, boolean animate)
    {
        // Height of the visible bar in pixels, since it is written straight into the layout
        // params. Zero hides the bar.
        final Integer offlineIndicatorHeight = 96;

        final View view = getOfflineIndicatorView();
        if( view != null ) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            int height = offline ? offlineIndicatorHeight : 0;
            if( animate ) {
                // Starts from the measured height, so an animation started mid-way continues from
                // the bar's current size instead of jumping. For example, going offline from a
                // hidden bar animates 0 to 96 over 200 ms.
                ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredHeight(), height);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        params.height = (Integer) valueAnimator.getAnimatedValue();
                        view.setLayoutParams(params);
                    }
                });
                animator.setDuration(200);
                animator.start();
            }
            else {
                params.height = height;
                view.setLayoutParams(params);
            }
        }
    }


    public View getOfflineIndicatorView()
    {
        return findViewById( R.id.offline_indicator );
    }


    /**
     * The launcher opens the app only after the top view has finished hiding. A null name just
     * hides the switcher. Nothing happens if no layout was built.
     */
    public void appLaunched(final String appName)
    {
        if (null != mLayoutController) {
            final AWActivity that = this;
            mLayoutController.hideTopView(new LayoutController.LayoutTransitionCallback() {
                @Override
                public void onTransitionComplete() {
                    if (null != appName) {
                        AWContainerApp.mLauncher.launchApp(that, appName, null, null );
                    }
                }
            });
        }
    }


    // Posts an error dialog
    // Parameters represent string resource ID's; the button and heading IDs can be null to indicate that a default value should be provided.
    public void postErrorDialog(int messageStrResourceId, Integer buttonStrResourceId, Integer headingStrResourceId)
    {
        // A null button id falls back to the dismiss text, and a null heading id falls back to the
        // error title. The message id is always required.
        int defaultButtonStringResId = R.string.error_dialog_dismiss;
        if( buttonStrResourceId != null ) {
            defaultButtonStringResId = buttonStrResourceId;
        }

        int defaultHeadingStringResId = R.string.error_dialog_title;
        if( headingStrResourceId != null ) {
            defaultHeadingStringResId = headingStrResourceId;
        }

        Resources res = getResources();

        postErrorDialog(res.getString(messageStrResourceId), res.getString(defaultButtonStringResId), res.getString(defaultHeadingStringResId));
    }


    public abstract void activityResult(int requestCode, int resultCode, Intent data);

    /**
     * Views are released on stop and bound again on restart. The first start does not call bind,
     * so subclasses must bind during creation themselves.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Unregister as an observer.
        releaseViewsFromAppControllers();
    }


    @Override
    public void onRestart() {
        super.onRestart();

        // Register as an observer.
        bindViewsToAppControllers();
    }

    /**
     * Registering on resume and unregistering on pause keeps broadcasts to the foreground screen.
     * Each resume also runs a fresh test, which catches changes missed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerNetStatusReceiver();
        testConnectionChange();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterNetStatusReceiver();
    }

    protected void bindViewsToAppControllers()
    {
        // sub classes should override
    }


    protected void releaseViewsFromAppControllers()
    {
        // sub classes should override
    }


    public void postErrorDialog( final String message, final String button, final String title )
    {
        AlertDialogHelper.create(this)
                .setIcon( R.mipmap.ic_launcher )
                .setTitle( title )
                .setMessage( message )
                .setNegativeButton( button, null )
                .show();
    }


    /**
     * Listen to network status changes.
     */
    private void registerNetStatusReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // A new receiver is made on each resume and cleared on pause, so only one is registered at
        // a time.
        mNetStatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                testConnectionChange();
            }
        };

        IntentFilter filter = new IntentFilter("com.weldero.mobile.android.sessioncontroller.connectstatus");
        broadcastManager.registerReceiver(mNetStatReceiver, filter);
    }


    /**
     * Stop listening for local broadcast about network status changes.
     */
    private void unregisterNetStatusReceiver() {
        // The field is cleared even when no receiver was registered, so a second pause does
        // nothing.
        if( mNetStatReceiver != null ) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.unregisterReceiver(mNetStatReceiver);
        }
        mNetStatReceiver = null;
    }


    /**
     * Test the server connection if required.
     */
    private void testConnectionChange() {
        // Don't test the connection when using the OTDS web login view or the login activity.
        if( getClass() != OtdsWebViewActivity.class && getClass() != LoginActivity.class ) {
            if( testConnectionInProgress == false ) {
                testConnectionInProgress = true;
                // The flag is cleared only in the completion callback. If that callback never
                // runs, later tests on this screen are skipped.
                getSessionController().testConnectionChange(this, () -> {
                    indicateOffline(getSessionController().isWorkingOffline(), true);
                    testConnectionInProgress = false;
                });
            }
        }
    }

    /**
     * When a session refresh returns OK, the session controller's refresh callback runs first.
     * Every result, including the refresh, is then passed on to the subclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 2 refreshes the session
        if (requestCode == SessionController.AUTH_REFRESH_REQUEST ) {
            if (resultCode == RESULT_OK) {
                getSessionController().getAuthRefreshCallback().onRefresh(getSessionController().getSessionState());
            }
        }
        activityResult(requestCode, resultCode, data);
    }

    /**
     * Clears all notifications this app has posted, not just those from this screen.
     */
    public void clearTrayNotifications() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
