/*
 * Shows the notifications page. showPage inflates the notifications layout with the main top bar
 * through AWActivity's addLayoutWithAccessories, sets the header and greeting text, and creates a
 * NotificationsViewController over the content view. bindViewsToAppControllers attaches that
 * controller to the app-wide notifications controller, refreshes it, and binds the launch view
 * controller when AWActivity has one; it runs after showPage and again on every resume.
 * releaseViewsFromAppControllers detaches the controllers by matching the controller's exact
 * class.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.LibraryViewController;
import com.weldero.mobile.android.viewControllers.NotificationsViewController;
import com.weldero.mobile.android.viewControllers.ViewController;

public class NotificationsActivity extends AWActivity {
    @SuppressWarnings( "unused" )
    private static final String TAG = "NotificationsActivity";

    /**
     * Null until showPage runs; both bind and release skip it while it is null.
     */
    private ViewController mViewController = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        showPage();
    }

    @Override
    public void onResume() {
        super.onResume();

        bindViewsToAppControllers();
    }

    /**
     * No request codes are handled on this page.
     */
    @Override
    public void activityResult( int requestCode, int resultCode, Intent data ) { }

    public void showPage() {
        //adjust header
        addLayoutWithAccessories( Integer.valueOf( R.layout.notifications ), Integer.valueOf( R.layout.top_bar_main ) );

        String title = getResources().getString( R.string.app_page_activity );
        TextView pageTitleView = (TextView) ( (ViewGroup) mLayoutController.getHeaderView() ).findViewById( R.id.page_title );
        pageTitleView.setText(title);

        title = getResources().getString(R.string.activity_title);
        // String.replace swaps every "$" in the template for the user's familiar name, not just
        // the first.
        title = title.replace("$", AWContainerApp.mUserData.getBestFamiliarName());
        ((TextView) findViewById(R.id.activity_header)).setText(title);

        mViewController = new NotificationsViewController( this, (ViewGroup) mLayoutController.getContentView() );

        bindViewsToAppControllers();
    }


    @Override
    protected void bindViewsToAppControllers() {
        if( mViewController != null ) {
            // The cast holds because showPage only ever assigns a NotificationsViewController.
            AWContainerApp.mNotificationsController.bindToViewController( (NotificationsViewController) mViewController );
            mViewController.refreshView();
        }

        if( mLaunchViewController != null ) {
            AWContainerApp.mLauncher.bindToViewController( mLaunchViewController );
        }
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        if( mViewController != null ) {
            // getClass().equals matches the exact class only, so a subclass of either controller
            // is not released by these checks.
            Class viewControllerClass = mViewController.getClass();

            if( viewControllerClass.equals( NotificationsViewController.class ) ) {
                AWContainerApp.mNotificationsController.releaseViewController( (NotificationsViewController) mViewController );
            }

            if( viewControllerClass.equals( LibraryViewController.class ) ) {
                AWContainerApp.mAppListController.releaseViewController( (LibraryViewController) mViewController );
            }
        }

        if( mLaunchViewController != null ) {
            AWContainerApp.mLauncher.releaseViewController( mLaunchViewController );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
