/*
 * Routes header-bar actions from the web layer to the hosting AppViewActivity, and refuses them
 * when the activity is a ModalAppWebviewActivity. Every accepted action returns true at once and
 * does its work in a Runnable posted with runOnUiThread, because the activity's views may only be
 * touched on the UI thread. The JavaScript callback is answered later from that Runnable or handed
 * to the activity to answer. setHeader and setHeaderButtons pass the callback along, while
 * getHeader and maskHeader reply themselves.
 */
package com.weldero.mobile.android.plugins.awheaderbar;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWHeaderBar extends CordovaPlugin {
    private static final String TAG = "AWHeaderBar";

    public AWHeaderBar() {

    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // getClass().equals compares the exact runtime class, so the refusal applies to
        // ModalAppWebviewActivity itself and not to any subclass of it.
        if(this.cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }
        final AppViewActivity activity = (AppViewActivity)this.cordova.getActivity();

        if ("setHeader".equals(action)) {
           activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   try{
                       // If argument 0 is missing or not an object, the exception is only logged
                       // and no reply is sent from here, so the callback stays unanswered.
                       JSONObject config = args.getJSONObject(0);
                       activity.setTopBarConfig(config, callbackContext);
                   } catch (JSONException e) {
                       DebugLog.d(TAG, "SetHeader", e);
                   }
               }
           });
            return true;
        }

        if ("getHeader".equals(action)) {
               activity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // The config is read on the UI thread, so it reflects any setHeader
                       // Runnable that was queued before this one.
                       PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, activity.getTopBarConfig());
                       callbackContext.sendPluginResult(pluginResult);
                   }
               });

            return true;
        }

        if ("setHeaderButtons".equals(action)) {
             setHeaderButtons(args, callbackContext);
                return true;
        }

        if ("maskHeader".equals(action)) {
            maskHeader(args, callbackContext);
            return true;
        }
        // Unknown actions always return false here.
        return false;
    }

    /**
     * Also callable directly with the same arguments as the setHeaderButtons action; on success
     * the activity receives the callback and is left to answer it.
     */
    public void setHeaderButtons(final JSONArray args, final CallbackContext callbackContext) {
        final AppViewActivity activity = (AppViewActivity)cordova.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing or non-array argument 0 is answered with an error and changes no
                // buttons.
                JSONArray buttons = new JSONArray();

                try {
                    buttons = args.getJSONArray(0);
                } catch (JSONException e) {
                    DebugLog.d(TAG, "setHeaderButtons", e);
                    PluginResult errorPluginResult = new PluginResult(PluginResult.Status.ERROR, "Array of buttons not provided correctly.");
                    callbackContext.sendPluginResult(errorPluginResult);
                    return;
                }
                activity.setHeaderButtons(buttons, callbackContext);
            }
        });
    }

    public void maskHeader(final JSONArray args, final CallbackContext callbackContext) {
        final AppViewActivity activity = (AppViewActivity)cordova.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing or non-boolean argument leaves status false, so for an empty args
                // array the header is unmasked and OK is still sent.
                boolean status = false;
                try {
                    status = args.getBoolean(0);
                } catch (JSONException e) {}
                activity.maskHeader(status);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }
}
