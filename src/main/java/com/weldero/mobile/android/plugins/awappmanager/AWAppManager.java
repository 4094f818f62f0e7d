package com.weldero.mobile.android.plugins.awappmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.AppManagerController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Plugin for use with module AWAppManager
 *
 * This class is a single plugin, and has 5 available callback actions: 1. closeActiveApp: to
 * close the current app 2. getAppName: To obtain the current name of the app which triggered the
 * callback 3. isFirstRun (alias shouldClearCache): check to see if the app has ever been run before
 * 4. setAppHasRun (alias resetShouldClearCache): record that app has been run once
 * 5. getAppVersion: obtain the version string of the current app
 */
public class AWAppManager extends CordovaPlugin {
  private static final String SHOULD_CLEAR_CACHE = "shouldClearCache";
  private static final String IS_FIRST_RUN = "isFirstRun";
  private static final String RESET_SHOULD_CLEAR_CACHE = "resetShouldClearCache";
  private static final String SET_APP_HAS_RUN = "setAppHasRun";
  private static final String CLOSE_ACTIVE_APP = "closeActiveApp";
  private static final String GET_APP_NAME = "getAppName";
  private static final String GET_APP_VERSION = "getAppVersion";
  private Activity mActivity;
  private String mAppName = "";

  @Override
  public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext)
      throws JSONException {

    mActivity = cordova.getActivity();

    if (mActivity instanceof AppViewActivity) {
      mAppName = ((AppViewActivity) mActivity).getAppName();
    }

    if (CLOSE_ACTIVE_APP.equals(action)) {
      if (mActivity instanceof AppViewActivity) {
        mActivity.runOnUiThread(
            ((AppViewActivity) mActivity)::appClosed
        );
      }

      return true;
    }

    if (GET_APP_NAME.equals(action)) {
      if (mActivity instanceof AppViewActivity) {
        mActivity.runOnUiThread(
            () -> callbackContext.success(mAppName)
        );
      } else {
        mActivity.runOnUiThread(
            () -> callbackContext.error("No app name")
        );
      }

      return true;
    }

    if (GET_APP_VERSION.equals(action)) {
      mActivity.runOnUiThread(
          () -> getAppVersion(callbackContext)
      );

      return true;
    }

    if (SHOULD_CLEAR_CACHE.equals(action) || IS_FIRST_RUN.equals(action)) {
      mActivity.runOnUiThread(
          () -> isFirstRun(callbackContext)
      );

      return true;
    }

    if (RESET_SHOULD_CLEAR_CACHE.equals(action) || SET_APP_HAS_RUN.equals(action)) {
      mActivity.runOnUiThread(
          () -> setAppHasRun(callbackContext)
      );

      return true;
    }

    return false;

  }

  private void isFirstRun(CallbackContext callbackContext) {
    AppManagerController controller = new AppManagerController();
    boolean firstRun = !controller.hasAppRun(mAppName);

    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, firstRun));
  }

  private void setAppHasRun(CallbackContext callbackContext) {
    new AppManagerController().setAppHasRun(mAppName);

    callbackContext.success();
  }

  private void getAppVersion(CallbackContext callbackContext) {
    String version = new AppManagerController().getAppVersion(mAppName, AWContainerApp.mAppsListData);

    callbackContext.success(version);
  }
}
