package com.weldero.mobile.android.models;

import android.os.Build;
import android.provider.Settings;

import com.weldero.mobile.android.AWContainerApp;
import com.stericson.RootShell.RootShell;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataModel {
    public String jailBreakStatus;
    public String appID;
    public String deviceID;
    public String model;
    public String cloudPushKey;

    /**
     * jailBreakStatus is the string "true" or "false", not a JSON boolean. A false result does not
     * prove the device lacks root.
     */
    public DeviceDataModel() {
        /*------- Note ------
        isRootAvailable: If this method does not return true this does not necessarily mean that the user
        doesn't have root. The device may not support root or the su binary might not be in the path,
        if it IS in the in path then this should return true.
         */
        jailBreakStatus = "false";
        // Any exception from the root check is rethrown, so construction fails instead of falling
        // back to "false".
        try {
            if (RootShell.isRootAvailable()) {
                // device is rooted
                jailBreakStatus = "true";
            } else {
                jailBreakStatus = "false";
            }
        } catch (Exception e) {
            throw e;
        }

        appID = AWContainerApp.Application.getPackageName();
        deviceID = Settings.Secure.getString(AWContainerApp.Application.getContentResolver(), Settings.Secure.ANDROID_ID);
        model = Build.MANUFACTURER + " " + Build.MODEL;
        // Empty when no "GcmToken" preference has been stored.
        cloudPushKey = AWContainerApp.mPrefsController.getPrefString("GcmToken", "");
    }

    public void toJSONObject(JSONObject jsObj) throws JSONException {
        jsObj.put("jailBreakStatus", jailBreakStatus);
        jsObj.put("appID", appID);
        jsObj.put("deviceID", deviceID);
        jsObj.put("model", model);
        jsObj.put("cloudPushKey", cloudPushKey);
    } //end toJSONObject method

}
