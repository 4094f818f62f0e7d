/*
 * Exposes three Cordova actions that save, fetch or clear one app's cached data through
 * AWCacheController. execute resolves the app name from the current activity, which may be the
 * modal view or the main app view. It then queues the work on Cordova's thread pool and returns at
 * once. Each queued task builds its own controller for that app name and answers the callback from
 * the pool thread when it finishes.
 */
package com.weldero.mobile.android.plugins.awcache;

import android.app.Activity;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.AWCacheController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWCache extends CordovaPlugin {

    // setAllCacheData asks the application native code to save all of the cache data that we can.
    private final static String SET_ALL_CACHE_DATA = "setAllCacheData";

    // getAllCachedData asks the application native code to send us all of the cache data
    private final static  String GET_ALL_CACHE_DATA = "getAllCacheData";

    // clearCacheData clears everything cached
    private final static String CLEAR_ALL_CACHE_DATA = "clearAllCacheData";



    //-------------------------------------------------------------
    //Functions
    //-------------------------------------------------------------
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // The name is read here on the calling thread before dispatch, so the pool tasks never
        // touch the activity themselves.
        String appName = getAppNameFromActivity(this.cordova.getActivity());

        boolean actionValid = true;
        switch(action) {

            case GET_ALL_CACHE_DATA:
                this.cordova.getThreadPool().execute(() -> AWCache.this.getAllCacheData(appName, callbackContext));
                break;
            case CLEAR_ALL_CACHE_DATA:
                this.cordova.getThreadPool().execute(() -> AWCache.this.clearAllCacheData(appName, callbackContext));
                break;
            case SET_ALL_CACHE_DATA: {
                // The payload must be the first argument as a string; if it is missing, getString
                // throws and the exception leaves execute before anything is queued.
                String allCacheData = args.getString(0);
                this.cordova.getThreadPool().execute(() -> AWCache.this.setAllCacheData(appName, callbackContext, allCacheData));
                break;
            }

            default:
                // Unknown actions send nothing on the callback; only the false return signals the
                // failure.
                actionValid = false;

        }
        return actionValid;
    }

    private void setAllCacheData(final String appName, final CallbackContext callbackContext, String allCacheJSON) {
        new AWCacheController(appName).setAllCacheData(allCacheJSON);
        callbackContext.success();
    }

    private void getAllCacheData(final String appName, final CallbackContext callbackContext) {
        AWCacheController theCacheController = new AWCacheController(appName);
        // Whatever the controller returns is passed straight back as the OK payload.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, theCacheController.getAllCacheData()));
    }

    private void clearAllCacheData(final String appName, final CallbackContext callbackContext) {

        new AWCacheController(appName).clearAllCacheData();
        callbackContext.success();
    }
    private String getAppNameFromActivity(final Activity activity) {
        // Only the exact modal class takes this branch; any other activity is cast to
        // AppViewActivity and throws if it is not one.
        if (activity.getClass().equals(ModalAppWebviewActivity.class))
            return ((ModalAppWebviewActivity) activity).getAppName();
        return ((AppViewActivity) activity).getAppName();
    }

}
