/*
 * Handles the Cordova "backButtonTap" action by forwarding it to the hosting main app view
 * activity and reporting the outcome to the JavaScript callback. execute first rejects calls
 * coming from a ModalAppWebviewActivity. It then stores the cast activity and the callback in
 * fields that every call overwrites, and answers any other action with an error and a false
 * return.
 */
package com.weldero.mobile.android.plugins.awbackbutton;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AWBackButton extends CordovaPlugin {

    //-------------------------------------------------------------
    //Constants and Statics
    //-------------------------------------------------------------
    private static final String TAG = "AWBackButton";
    
    //-------------------------------------------------------------
    //Member variabled
    //-------------------------------------------------------------
    AppViewActivity mActivity = null;
    CallbackContext mCallbackContext = null;

    //-------------------------------------------------------------
    //Overrides
    //-------------------------------------------------------------
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Class theClass = this.cordova.getActivity().getClass();
        // Exact class equality is used, so only the modal class itself is rejected here; any other
        // activity goes on to the cast below.
        if (theClass.equals(ModalAppWebviewActivity.class)) {
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }
        // The cast assumes every non-modal host is an AppViewActivity; any other activity class
        // would throw ClassCastException here.
        mActivity = (AppViewActivity)this.cordova.getActivity();
        mCallbackContext = callbackContext;
        boolean methodExists = true;

        if ("backButtonTap".equals(action)) {
            mActivity.backButtonTap();
            // Success is sent only after backButtonTap returns, with no payload.
            mCallbackContext.success();
        } else {
            mCallbackContext.error("Method not found");
            methodExists = false;
        }

        return methodExists;
    }
}
