package com.weldero.mobile.android.plugins.awanonymous;

import com.weldero.mobile.android.AWContainerApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Plugin for use with module AWAnonymous.
 *
 * This class is a single plugin, and has only 2 available callback actions:
 * 1. isAnonymousMode: returns true if the user is in anonymous mode 2. getAnonymousUrl: the url to
 * navigate to when accessing anonymous content
 */
public class AWAnonymous extends CordovaPlugin {

  @Override
  public boolean execute(final String action, final CordovaArgs args,
      final CallbackContext callbackContext) throws JSONException {
    if ("isAnonymousMode".equals(action)) {
      PluginResult response = new PluginResult(PluginResult.Status.OK, "anonymous"
          .equals(AWContainerApp.mSessionController.getLoginType()));
      callbackContext.sendPluginResult(response);
      return true;
    }
    if ("getAnonymousUrl".equals(action)) {
      PluginResult response = new PluginResult(PluginResult.Status.OK,
          AWContainerApp.appConfig.getAnonymousUrl());
      callbackContext.sendPluginResult(response);
      return true;
    }
    return false;
  }
}
