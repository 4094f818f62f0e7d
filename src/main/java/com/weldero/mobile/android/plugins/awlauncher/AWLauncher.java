/*
 * Gives the web layer access to launch state kept in the static AWContainerApp.mSessionController,
 * to the custom URI scheme from AWContainerApp.appConfig, and to deep-link notifications. The get
 * actions answer with an error when the stored value is null and otherwise with the value. The
 * clear actions call the controller's clear method and then report success, and registerListener
 * hands the callback to AppViewActivity. Any other action returns false.
 */
package com.weldero.mobile.android.plugins.awlauncher;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AWLauncher extends CordovaPlugin {

    private static final String GET_LAUNCH_URL = "getLaunchURL";
    private static final String CLEAR_LAUNCH_URL = "clearLaunchURL";
    private static final String GET_LAUNCH_DATA = "getLaunchData";
    private static final String REGISTER_LISTENER = "registerListener";
    private static final String GET_CUSTOM_SCHEME = "getCustomScheme";
    private static final String CLEAR_LAUNCH_DATA = "clearLaunchData";

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        if (GET_LAUNCH_URL.equals(action)) {

            // A null URL is answered through the error callback rather than as an empty success,
            // so callers detect a missing launch URL in their error branch.
            if (AWContainerApp.mSessionController.getLaunchURL() == null) {
                callbackContext.error("No launch url");
            } else {
                callbackContext.success(AWContainerApp.mSessionController.getLaunchURL());
            }
            return true;
        }

        if (CLEAR_LAUNCH_URL.equals(action)) {

            AWContainerApp.mSessionController.clearLaunchURL();
            callbackContext.success();
            return true;
        }

        if (GET_LAUNCH_DATA.equals(action)) {

            if (AWContainerApp.mSessionController.getLaunchData() == null) {
                callbackContext.error("No launch data");
            } else {
                callbackContext.success(AWContainerApp.mSessionController.getLaunchData());
            }
            return true;
        }

        if (CLEAR_LAUNCH_DATA.equals(action)) {

            AWContainerApp.mSessionController.clearLaunchData();
            callbackContext.success();
            return true;
        }

        if (GET_CUSTOM_SCHEME.equals(action)) {
            callbackContext.success(AWContainerApp.appConfig.getCustomUriScheme());
            return true;
        }

        if (REGISTER_LISTENER.equals(action)) {
            // The callback is neither answered nor finished here; the activity receives it through
            // registerDeepLinkReceiver and is left to reply.
            final AppViewActivity activity = (AppViewActivity) this.cordova.getActivity();
            activity.registerDeepLinkReceiver(callbackContext);
            return true;
        }

        return false;
    }

}
