/*
 * Cordova plugin that returns the shared document storage location for the app in the hosting
 * activity, looked up through CommonAccess. For "containerForCurrentApp" on Android 6.0 (API 23)
 * or later, it first requests external storage read and write permission if either is missing,
 * then continues from onRequestPermissionResult. Otherwise it looks up the location at once.
 * Lookups run on Cordova's thread pool and answer the callback kept from the latest execute call
 * with the path or an error.
 */
package com.weldero.mobile.android.plugins.awshareddocprovider;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.helpers.CommonAccess;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * This class provides access to the app's Shared Document Provider
 */
public class AWSharedDocumentProvider extends CordovaPlugin {

    //Error codes
    private static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * These codes tell onRequestPermissionResult which lookup to resume: 10 for the app container,
     * 0 for the shared access location.
     */
    private static final int GET_APP_CONTAINER_REQ_CODE = 10;
    private static final int GET_SHARED_ACCESS_LOCATION_REQ_CODE = 0;

    //Permissions for get container
    private static final String READ = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Kept in a field because both the permission result and the background lookups reply later; a
     * newer execute call replaces it.
     */
    private CallbackContext callbackContext;

    private Activity mActivity = null;

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        mActivity = cordova.getActivity();

        if ("containerForCurrentApp".equals(action)) {
            // get the current app's container location
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both permissions are requested together if either one is missing.
                if (!PermissionHelper.hasPermission(this, READ) || !PermissionHelper.hasPermission(this, WRITE)) {
                    getPermission(GET_APP_CONTAINER_REQ_CODE, new String[] {READ, WRITE});
                } else {
                    containerForCurrentApp();
                }
            } else {
                containerForCurrentApp();
            }
            return true;
        }

        return false;
    }

    private void containerForCurrentApp() {
        // The class must match exactly; any other activity is cast to AppViewActivity.
        if(mActivity.getClass().equals(ModalAppWebviewActivity.class)){
            getFileStorageLocationForApp(((ModalAppWebviewActivity)mActivity).getAppName());
        } else {
            getFileStorageLocationForApp(((AppViewActivity)mActivity).getAppName());
        }
    }

    private void getFileStorageLocationForApp(final String appName) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                String location = CommonAccess.getFileStorageLocationForApp(appName);
                // A null location from CommonAccess is reported as an error.
                if(location != null) {
                    callbackContext.success(location);
                } else {
                    callbackContext.error("No shared document container available.");
                }
            }
        });
    }

    private void getSharedAccessLocation() {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                String location = CommonAccess.getSharedAccessLocation();
                if(location != null) {
                    callbackContext.success(location);
                } else {
                    callbackContext.error("No shared document container available.");
                }
            }
        });
    }

    private void getPermission(int requestCode, String[] permissions) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException {

        // A single denied permission fails the whole request with error code 20 and no lookup
        // runs, so grants {GRANTED, DENIED} give error 20. An empty grantResults array passes this
        // loop.
        for(int r: grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }

        // Request codes other than 10 and 0 send no result.
        switch(requestCode) {
            case GET_APP_CONTAINER_REQ_CODE:
                containerForCurrentApp();
                break;
            case GET_SHARED_ACCESS_LOCATION_REQ_CODE:
                getSharedAccessLocation();
                break;
        }
    }
}
