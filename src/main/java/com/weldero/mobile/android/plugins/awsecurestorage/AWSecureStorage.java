/*
 * Cordova plugin that keeps files inside the calling app's own data folder, resolved through the
 * container's file manager using the app name read from the hosting activity. "store" rewrites the
 * target path argument to an absolute path in the data folder and hands the download to the
 * FileTransfer plugin under the same callback id. "retrieve", "removeFile" and "fileExistsAtPath"
 * run on Cordova's thread pool and use the relative path as given. Each action rejects paths with
 * a ".." segment through isInAppData before touching the file.
 */
package com.weldero.mobile.android.plugins.awsecurestorage;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides access to device secure storage.
 *
 */
public class AWSecureStorage extends CordovaPlugin {
    private final static String TAG = "AWSecureStorage";
    private String mAppName = null;

    /**
     * Copies the FileTransfer argument array and replaces only index 1 with filePath, so [url,
     * "docs/a.pdf", ...] becomes [url, absolutePath, ...]. If a JSONException occurs, the elements
     * copied up to that point are still returned.
     */
    private String createFileTransferArgStr(JSONArray oldArg, String filePath) {
        JSONArray newArg = new JSONArray();
        try {
            for (int i = 0; i < oldArg.length(); ++i) {
                // arg[1] is the on device target file path
                if (i == 1) {
                    newArg.put(i, filePath);
                }
                else {
                    newArg.put(i, oldArg.get(i));
                }
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }

        return newArg.toString();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getActivity();
        PluginManager pluginManager;

        // The class must match exactly, so any other activity, including a subclass of
        // ModalAppWebviewActivity, takes the AppViewActivity cast below.
        if(activity.getClass().equals(ModalAppWebviewActivity.class)){
            ModalAppWebviewActivity modalActivity = (ModalAppWebviewActivity)activity;
            pluginManager = modalActivity.getPluginManager();
            // mAppName is set again on every call and read later by the background tasks below.
            mAppName = modalActivity.getAppName();
        } else {
            AppViewActivity appViewActivity = (AppViewActivity)activity;
            pluginManager = appViewActivity.getPluginManager();
            mAppName = appViewActivity.getAppName();
        }

        if ("store".equals(action)) {
            if (pluginManager != null) {
                // Decoding happens before the check, so an encoded segment such as "%2E%2E" is
                // seen as ".." and rejected.
                String targetPath = decode(args.getString(1));
                // Stripping one leading slash makes "/docs/a.pdf" and "docs/a.pdf" resolve to the
                // same file.
                if (targetPath.startsWith("/")) {
                    targetPath = targetPath.substring(1);
                }
                if (!isInAppData(targetPath)) {
                    callbackContext.error("Unable to download file.");
                    return true;
                }
                String filePath = AWContainerApp.mFileManager.getAppDataFilePath(mAppName, targetPath);
                String newArg = createFileTransferArgStr(args, filePath);
                // Delegate the download to the FileTransfer plugin
                pluginManager.exec("FileTransfer", "download", callbackContext.getCallbackId(), newArg);
            }
            else {
                callbackContext.error("Unable to download file.");
            }

            return true;
        }

        else if ("retrieve".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                // This field initializer runs when the Runnable is built on the calling thread, so
                // a missing index 0 throws the JSONException out of execute and not inside the
                // task.
                String filePath = args.getString(0);
                public void run() {

                    // Unlike store, the path is neither decoded nor stripped of a leading slash.
                    File f = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                    try {
                        if (isInAppData(filePath) && f.exists() && f.isFile()) {
                            JSONObject obj = new JSONObject();
                            obj.put("path", "/" + filePath);
                            obj.put("nativeURL", Uri.fromFile(f));
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                            callbackContext.sendPluginResult(pluginResult);
                        } else {
                            callbackContext.error("File does not exist.");
                        }
                    } catch (JSONException e) {
                        callbackContext.error("Unable to retrieve file information.");
                    }
                }
            });

            return true;
        }

        else if ("removeFile".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                public void run() {
                    try {
                        File f = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                        if (isInAppData(filePath) && f.exists() && f.isFile()) {
                            // A failed delete is only logged, and the caller still gets success.
                            if (!f.delete()) {
                                DebugLog.d(TAG, "(" + mAppName + ") Could not delete " + filePath);
                            }
                            callbackContext.success();
                        }
                        else {
                            Log.d(TAG, "Attempt to delete non-file.");
                            callbackContext.error("Attempt to delete non-file.");
                        }
                    }
                    catch (Exception e) {
                        // The exception is only logged here, and no result is sent to the
                        // callback.
                        Log.d(TAG, "Remove file - bad path.", e);
                    }
                }
            });

            return true;
        }

        else if ("fileExistsAtPath".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                public void run() {
                    try {
                        File f = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                        PluginResult pluginResult;
                        //If F does exist and F is a file, then file exists. Otherwise, file does not exist.
                        if (isInAppData(filePath) && f.exists() && f.isFile()) {
                            pluginResult = new PluginResult(PluginResult.Status.OK, true);
                        } else {
                            pluginResult = new PluginResult(PluginResult.Status.OK, false);
                        }
                        callbackContext.sendPluginResult(pluginResult);
                    }
                    catch (Exception e) {
                        Log.d(TAG, "Check file exists - bad path.", e);
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Checks that a relative path does not step out of the app's data folder.
     * @param path relative file path
     * @return true if the path has no parent directory segments
     */
    private static boolean isInAppData(String path) {
        // The path is split on both "/" and "\", so "a/../b" and "a\..\b" are rejected. Only an
        // exact ".." segment counts, so "..." or "a..b" passes.
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decoder for String
     * @param s URL-encoded string
     * @return decoded string, or an empty string on failure
     */
    private String decode(String s) {
        // null and an unsupported encoding both give "". URLDecoder also turns "+" into a space,
        // so "my+file.pdf" becomes "my file.pdf".
        if(s == null) {
            return "";
        }

        try {
            return URLDecoder.decode(s,  "UTF-8");

        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, e.getMessage());
            return "";
        }
    }


}
