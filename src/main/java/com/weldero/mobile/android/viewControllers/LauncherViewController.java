/*
 * Shows one tile per app in the launcher's order inside the app switcher container, each with
 * icon, name, running marker and unread notification count. refreshView rebuilds every tile, while
 * addApp, removeApp, refreshTile and setAppNotificationCount change single tiles. Each tile is
 * tagged with its app name, so these methods find it with findViewWithTag, and a click reads the
 * same tag to tell the activity which app was launched.
 */
package com.weldero.mobile.android.viewControllers;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;

public class LauncherViewController extends ViewController {

  private LauncherController mLauncher = null;
  AWActivity mActivity = null;

  public LauncherViewController (AWActivity activity, ViewGroup listContainer, LauncherController launcher) {

    mLauncher = launcher;
    mActivity = activity;
    bindToView ((ViewGroup) listContainer.findViewById (R.id.app_switcher));
  }

  public void refreshTile (String appName) {

    AppDataModel app = AWContainerApp.mAppsListData.get (appName);
    View theRow = mView.findViewWithTag (appName);
    if (theRow != null) configureTile (app, theRow);
  }

  /**
   * Clears every tile and rebuilds one per launcher slot in index order, skipping slots whose name
   * is null.
   */
  @Override
  public void refreshView () {

    mView.removeAllViews ();
    for (int i = 0; i < mLauncher.getAppCount (); i++) {
      String appName = mLauncher.getAppName (i);
      if (appName != null) {
        View curTile = createTile (appName);
        mView.addView (curTile);
      }
    }
  }

  /**
   * Prefers the icon thumbnail and falls back to the full icon file when no thumbnail exists.
   */
  private void configureTile (AppDataModel theApp, View theTile) {

    ImageView icon = (ImageView) theTile.findViewById (R.id.app_tile_icon);
    File theFile = AWContainerApp.mFileManager.hasAppIconThumbnail (theApp.name) ? AWContainerApp.mFileManager.getAppIconThumbnail (theApp.name) : AWContainerApp.mFileManager.getAppIconFile (theApp.name);
    icon.setImageURI (Uri.fromFile (theFile));
    TextView contentView = (TextView) theTile.findViewById (R.id.app_tile_name);
    contentView.setText (theApp.displayName);
    // INVISIBLE rather than GONE keeps the running marker's space, so tile layout does not shift
    // when the app starts or stops.
    theTile.findViewById (R.id.app_tile_run).setVisibility (mLauncher.isRunning (theApp.name) ? View.VISIBLE : View.INVISIBLE);
    // This tag is how refreshTile, removeApp, setAppNotificationCount and the click handler find
    // or identify the tile.
    theTile.setTag (theApp.name);
    addClickHandler (theTile);

    // The badge shows the unread count when above zero and is removed from layout (GONE) at zero.
    int newNotificationsCount = AWContainerApp.mNotificationsData.getUnreadNotificationCountForApp (theApp.name);
    TextView tile_notify_count = (TextView) theTile.findViewById (R.id.app_tile_notify_count);
    if (tile_notify_count != null) {
      if (newNotificationsCount > 0) {
        tile_notify_count.setText (String.valueOf (newNotificationsCount));
        tile_notify_count.setVisibility (View.VISIBLE);
      } else
        tile_notify_count.setVisibility (View.GONE);
    }

  }

  /**
   * Updates just the badge of an already shown tile; it does nothing if no tile carries that app
   * name.
   */
  public void setAppNotificationCount (String appName, int newNotificationsCount) {

    ViewGroup tileRootView = (ViewGroup) mView.findViewWithTag (appName);
    if (tileRootView != null) {

      TextView tile_notify_count = (TextView) tileRootView.findViewById (R.id.app_tile_notify_count);
      if (tile_notify_count != null) {
        if (newNotificationsCount > 0) {
          tile_notify_count.setText (String.valueOf (newNotificationsCount));
          tile_notify_count.setVisibility (View.VISIBLE);
        } else
          tile_notify_count.setVisibility (View.GONE);
      }
    }
  }

  private View createTile (String appName) {

    AppDataModel theApp = AWContainerApp.mAppsListData.get (appName);
    View theTile = mActivity.getLayoutInflater ().inflate (R.layout.app_switcher_tile, mView, false);
    configureTile (theApp, theTile);

    return theTile;
  }

  /**
   * Inserts the new tile at tileIndex among the existing children, so the index must match the
   * launcher's order.
   */
  public void addApp (String appName, int tileIndex) {

    View curTile = createTile (appName);
    mView.addView (curTile, tileIndex);
  }

  public void removeApp (String appName) {

    View theTile = mView.findViewWithTag (appName);
    if (theTile != null) mView.removeView (theTile);
  }

  /**
   * Passes the launch to the activity only when both the launcher and the activity are set.
   */
  private void launchApp (String appName) {

    if (mLauncher != null && mActivity != null)
      mActivity.appLaunched (appName);
  }


  /**
   * Reads the tag when clicked, so the name passed is whatever the tile's tag holds at that
   * moment.
   */
  private void addClickHandler (final View theTile) {

    theTile.setOnClickListener (new View.OnClickListener () {
      public void onClick (View v) {
        launchApp ((String) theTile.getTag ());
      }
    });
  }

  @Override
  protected void addEventListeners () {

  }
}
