/*
 * Lets the web layer drive the hosting AppViewActivity's menu: push installs a list of commands,
 * receive hands over a callback for menu results, and showMenu toggles the hamburger menu. Calls
 * from a ModalAppWebviewActivity get an error, and every UI change is posted to the UI thread.
 */
package com.weldero.mobile.android.plugins.awmenu;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWMenu extends CordovaPlugin {
    private static final String TAG = "AWMenu";

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        if(this.cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
            callbackContext.error(action + " can only be used in main app view");
            return false; /* modal views do not implement menu! */
        }
        final AppViewActivity activity = (AppViewActivity)this.cordova.getActivity();

        if ("push".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray cmds = args.getJSONArray(0);
                        activity.configureAppCommands(cmds);
                        callbackContext.success();
                    } catch (JSONException e) {
                        DebugLog.d(TAG,"Push menu array", e);
                    }
                }
            });

            // This NO_RESULT with keepCallback set keeps the JavaScript callback registered, so
            // the success sent later from the UI-thread Runnable can still reach it. A bad
            // argument 0 is only logged, and that callback is then never answered.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);

        } else if ("receive".equals(action)) {
            // No result is sent here; the activity keeps this callback and answers through it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.enableMenus(callbackContext); // allow menus to be returned
                }
            });

        } else if ("showMenu".equals(action)) {
            // showMenu never answers its callback; it only toggles the menu.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.toggleHamburgerMenu();
                }
            });

        } else {
            return false;
        }

        return true;

    }
}
