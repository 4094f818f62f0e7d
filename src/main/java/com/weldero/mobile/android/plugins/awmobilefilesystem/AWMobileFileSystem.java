/*
 * Bridges web-side file requests to native file, HTTP and viewer operations as a Cordova plugin. A
 * JavaScript call reaches execute with an action name, a positional JSON argument array and a
 * callback, and execute queues the matching private handler on Cordova's thread pool. Every
 * handler except listImports resolves each caller path against the root that
 * FileController.getRequestDirectory returns for a boolean flag and the app name, and
 * resolveInDirectory refuses paths that leave that root. The handlers then delegate to
 * FileController, FileShareController, the HTTP download and upload tasks or the PDF viewer
 * activity, and report through the callback. From API 23 on, the storage permissions gate every
 * action: a request that arrives without them is parked in three instance fields and replayed once
 * they are granted.
 */
package com.weldero.mobile.android.plugins.awmobilefilesystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.HttpUploadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.appControllers.FileShareController;
import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWMobileFileSystem extends CordovaPlugin {
    private static final String EMPTY_STRING = "";
    /**
     * Root used only by removeDirectory's check: the caller path is placed under "/" so that
     * normalizing it shows whether it collapses to the root.
     */
    private static final String SLASH_STRING = "/";
    /**
     * Appended to the application id to form the authority string passed to FileShareController by
     * open, edit and share.
     */
    private static final String FILEPROVIDER = ".fileprovider";

    private static final String TAG = AWMobileFileSystem.class.getSimpleName();
    /**
     * Action names are compared with equals in execute, so matching is exact and case-sensitive;
     * any other name makes execute return false.
     */
    private static final String LIST = "list";
    private static final String LIST_IMPORTS = "listImports";
    private static final String MOVE_IMPORT = "moveImport";
    private static final String EXISTS = "exists";
    private static final String IS_OPEN = "isOpen";
    private static final String RENAME = "rename";
    private static final String COPY = "copy";
    private static final String MOVE = "move";
    private static final String REMOVE = "remove";
    private static final String REMOVE_DIRECTORY = "removeDirectory";
    private static final String READ = "read";
    private static final String DOWNLOAD = "download";
    private static final String UPLOAD = "upload";
    private static final String OPEN = "open";
    private static final String EDIT = "edit";
    private static final String SHARE = "share";
    private static final String QUICK_LOOK = "quicklook";


    /**
     * Both permissions are requested together, and execute goes ahead only when both are held.
     */
    private static final String read_permission = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String write_permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Passed to PermissionHelper; onRequestPermissionResult does not compare it, so any permission
     * result delivered to this plugin replays the parked request.
     */
    private static final int PERMISSION_REQUEST_CODE = 155;
    /**
     * Integer payload of the error result sent when any requested permission is denied.
     */
    private static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * Sent when args.length() is below a handler's own minimum; each handler checks that minimum
     * before reading any argument by index.
     */
    private static final String MISSING_ARGUMENTS = "There were missing arguments";

    /**
     * mCallbackContext, mArgs and mAction hold one parked request together; they are written only
     * in execute's permission branch and read in onRequestPermissionResult, so a second request
     * parked before the result arrives replaces the first.
     */
    private CallbackContext mCallbackContext;
    private JSONArray mArgs;
    private String mAction;

    /**
     * Returns true for every known action as soon as its handler is queued, so the outcome always
     * comes later through the callback; the handler, not execute, decides between success and
     * error.
     */
    @Override public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // From API 23 on, both storage permissions must be granted at runtime. While either is
        // missing, the request is parked in the fields below and execute returns true, so the
        // callback stays open; onRequestPermissionResult later replays the request.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!PermissionHelper.hasPermission(this, read_permission) || !PermissionHelper.hasPermission(this, write_permission)))) {
            this.mAction = action;
            this.mArgs = args;
            this.mCallbackContext = callbackContext;
            getPermission(PERMISSION_REQUEST_CODE, new String[]{write_permission, read_permission});
            return true;
        }

        // The activity and app name are looked up on the calling thread and captured by each
        // lambda; the handlers receive the activity as a Context, which open, edit, share and
        // quicklook cast back to Activity.
        final Activity activity = this.cordova.getActivity();
        final String appName = getAppNameFromActivity(activity);

        if (LIST.equals(action)) {
            cordova.getThreadPool().execute(() -> list(activity, appName, args, callbackContext));
            return true;
        }
        else if (LIST_IMPORTS.equals(action)) {
            cordova.getThreadPool().execute(() -> listImports(activity, appName, callbackContext));
            return true;
        }
        else if (MOVE_IMPORT.equals(action)) {
            cordova.getThreadPool().execute(() -> moveImport(activity, appName, args, callbackContext));
            return true;
        }
        else if (EXISTS.equals(action)) {
            cordova.getThreadPool().execute(() -> exists(activity, appName, args, callbackContext));
            return true;
        }
        else if (IS_OPEN.equals(action)) {
            cordova.getThreadPool().execute(() -> isOpen(activity, appName, args, callbackContext));
            return true;
        }
        else if (RENAME.equals(action)) {
            cordova.getThreadPool().execute(() -> rename(activity, appName, args, callbackContext));
            return true;
        }
        else if (COPY.equals(action)) {
            cordova.getThreadPool().execute(() -> copy(activity, appName, args, callbackContext));
            return true;
        }
        else if (MOVE.equals(action)) {
            cordova.getThreadPool().execute(() -> move(activity, appName, args, callbackContext));
            return true;
        }
        else if (REMOVE.equals(action)) {
            cordova.getThreadPool().execute(() -> remove(activity, appName, args, callbackContext));
            return true;
        }
        else if (REMOVE_DIRECTORY.equals(action)) {
            cordova.getThreadPool().execute(() -> removeDirectory(activity, appName, args, callbackContext));
            return true;
        }
        else if (READ.equals(action)) {
            cordova.getThreadPool().execute(() -> read(activity, appName, args, callbackContext));
            return true;
        }
        else if (DOWNLOAD.equals(action)) {
            cordova.getThreadPool().execute(() -> download(activity, appName, args, callbackContext));
            return true;
        }
        else if (UPLOAD.equals(action)) {
            cordova.getThreadPool().execute(() -> upload(activity, appName, args, callbackContext));
            return true;
        }
        else if (OPEN.equals(action)) {
            cordova.getThreadPool().execute(() -> open(activity, appName, args, callbackContext));
            return true;
        }
        else if (EDIT.equals(action)) {
            cordova.getThreadPool().execute(() -> edit(activity, appName, args, callbackContext));
            return true;
        }
        else if (SHARE.equals(action)) {
            cordova.getThreadPool().execute(() -> share(activity, appName, args, callbackContext));
            return true;
        }
        else if (QUICK_LOOK.equals(action)) {
            cordova.getThreadPool().execute(() -> quicklook(activity, appName, args, callbackContext));
            return true;
        }
        else {
            // Returning false tells Cordova the action is unknown; no handler runs and the
            // callback is not touched here.
            return false;
        }
    }

    /**
     * Thin wrapper so both the request and the replay go through PermissionHelper with the same
     * code.
     */
    private void getPermission(int code, String[] permissions) {
        PermissionHelper.requestPermissions(this, code, permissions);
    }

    /**
     * Scans every grant result; the first denial sends PERMISSION_DENIED_ERROR and drops the
     * parked request. An empty result array passes the loop, and the replay runs execute's
     * permission check again, so a request still lacking permissions is parked and asked for again
     * rather than run.
     */
    @Override public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        // All permissions have been granted, so retry current request
        execute(this.mAction, this.mArgs, this.mCallbackContext);
    }

    /**
     * Args are [directory, secure flag]. For example ["reports", false] lists the root returned
     * for false plus "reports", while ["../x", false] fails in resolveInDirectory and reaches the
     * callback as an error. Each FileModel is added in the order FileController.list yields it.
     */
    private void list(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String appDirectoryName = args.getString(0);
            final boolean secureFiles = args.getBoolean(1);

            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File appDirectory = resolveInDirectory(secureDir, appDirectoryName);
            final JSONArray results = new JSONArray();

            for (final FileModel fileModel : FileController.list(appDirectory)) {
                results.put(fileModel.toJSON());
            }

            callbackContext.success(results);
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Takes no arguments and always looks in the "imports" folder of the root returned for false;
     * the folder name is fixed, so no containment check is needed.
     */
    private void listImports(final Context context, final String appName, final CallbackContext callbackContext) {
        try {
            final File secureDir = FileController.getRequestDirectory(false, appName, context);
            final File importsDir = new File(secureDir, "imports");
            final JSONArray results = new JSONArray();

            for (final FileModel fileModel : FileController.list(importsDir)) {
                results.put(fileModel.toJSON());
            }

            callbackContext.success(results);
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [file name, destination, secure flag]. The source always comes from the imports
     * folder under the root for false, and the flag picks only the destination root. For example
     * ["a.pdf", "docs", true] moves imports/a.pdf towards root(true)/docs, and how that
     * destination is used is left to FileController.move.
     */
    private void moveImport(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 3) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String fileName = args.getString(0);
            final String directoryName = args.getString(1);
            final boolean secureFiles = args.getBoolean(2);

            final File secureDir = FileController.getRequestDirectory(false, appName, context);
            final File importsDir = new File(secureDir, "imports");
            final File srcFile = resolveInDirectory(importsDir, fileName);
            final File destDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File destFile = resolveInDirectory(destDir, directoryName);

            final boolean didSucceed = FileController.move(srcFile, destFile);

            if (didSucceed) callbackContext.success();
            else callbackContext.error("Path does not exist");
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Existence is reported through success or error rather than as a boolean value, so a missing
     * path arrives on the caller's error path.
     */
    private void exists(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePath = args.getString(0);
            final boolean secureFiles = args.getBoolean(1);

            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File file = resolveInDirectory(secureDir, filePath);

            final boolean doesExist = FileController.exists(file);

            if (doesExist) callbackContext.success();
            else callbackContext.error("Path does not exist");
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Probes whether the file can be opened for reading and writing: it opens it in "rw" mode,
     * closes it at once and sends success(0) if both steps worked, or otherwise an error with the
     * exception message.
     */
    private void isOpen(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        // Makes sure at most one result is sent, whether failure comes from opening or from
        // closing.
        boolean hasCompleted = false;

        try {
            final String filePath = args.getString(0);
            final boolean secureFiles = args.getBoolean(1);

            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File file = resolveInDirectory(secureDir, filePath);

            // File exists and isn't removed
            if (FileController.exists(file)) {
                RandomAccessFile fileAccess = null;

                try {
                    fileAccess = new RandomAccessFile(file, "rw");
                }
                catch (FileNotFoundException e) {
                    // Set before reporting so that the close handler below cannot send a second
                    // result.
                    hasCompleted = true;
                    callbackContext.error(e.getLocalizedMessage());
                }
                // Need to close file or java never releases it
                finally {
                    // Runs after both outcomes; fileAccess stays null when opening failed, so only
                    // a file that was really opened is closed.
                    try {
                        if (fileAccess != null) {
                            fileAccess.close();
                        }
                    }
                    catch (Exception e) {
                        // A close failure is reported only when the open step has not already sent
                        // an error.
                        if (!hasCompleted) {
                            hasCompleted = true;
                            callbackContext.error(e.getLocalizedMessage());
                        }
                    }
                }

                if (!hasCompleted) {
                    callbackContext.success(0);
                }
            }
            else {
                callbackContext.error("Path does not exist");
            }
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [old path, new path, secure flag]; both paths resolve under the same root, so a
     * rename cannot cross roots, unlike copy and move.
     */
    private void rename(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 3) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePathOld = args.getString(0);
            final String filePathNew = args.getString(1);
            final boolean secureFiles = args.getBoolean(2);

            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File oldFile = resolveInDirectory(secureDir, filePathOld);
            final File newFile = resolveInDirectory(secureDir, filePathNew);

            final boolean didSucceed = FileController.rename(oldFile, newFile);

            if (didSucceed) callbackContext.success();
            else callbackContext.error("Path does not exist");
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [source, source flag, destination, destination flag], so a file can cross roots;
     * for example ["a.txt", false, "backup/a.txt", true] copies from root(false) to root(true).
     * Success is sent only after FileController.copy returns without an IOException.
     */
    private void copy(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String srcFilePath = args.getString(0);
            final boolean srcSecureFiles = args.getBoolean(1);
            final String destFilePath = args.getString(2);
            final boolean destSecureFiles = args.getBoolean(3);

            final File srcSecureDir = FileController.getRequestDirectory(srcSecureFiles, appName, context);
            final File srcFile = resolveInDirectory(srcSecureDir, srcFilePath);

            final File destSecureDir = FileController.getRequestDirectory(destSecureFiles, appName, context);
            final File destFile = resolveInDirectory(destSecureDir, destFilePath);

            try {
                FileController.copy(srcFile, destFile);
                callbackContext.success();
            }
            catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
            }
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Uses the same four-argument layout as copy, but FileController.move reports failure as false
     * rather than as an exception, so the error text is fixed.
     */
    private void move(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String srcFilePath = args.getString(0);
            final boolean srcSecureFiles = args.getBoolean(1);
            final String destFilePath = args.getString(2);
            final boolean destSecureFiles = args.getBoolean(3);

            final File srcSecureDir = FileController.getRequestDirectory(srcSecureFiles, appName, context);
            final File srcFile = resolveInDirectory(srcSecureDir, srcFilePath);

            final File destSecureDir = FileController.getRequestDirectory(destSecureFiles, appName, context);
            final File destFile = resolveInDirectory(destSecureDir, destFilePath);

            final boolean didSucceed = FileController.move(srcFile, destFile);

            if (didSucceed) callbackContext.success();
            else callbackContext.error("Couldn't move file");
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Removes one path under the chosen root and turns FileController.remove's boolean into
     * success or a fixed error.
     */
    private void remove(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePath = args.getString(0);
            final boolean secureFiles = args.getBoolean(1);

            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File file = resolveInDirectory(secureDir, filePath);

            final boolean didSucceed =  FileController.remove(file);

            if (didSucceed) callbackContext.success();
            else callbackContext.error("File was not removed");
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [directory path, secure flag]. A path that normalizes to the root is refused before
     * anything is resolved, and the rest is handed to FileController.removeDirectory with its
     * boolean mapped to success or error.
     */
    private void removeDirectory(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePath = args.getString(0);

            // "", "/", "." and "docs/.." all resolve to the root itself through resolveInDirectory,
            // so a path that normalizes to the root is refused before the secure flag is read.
            if (new File(SLASH_STRING, filePath).toPath().normalize().toString().equals(SLASH_STRING)) {
                callbackContext.error("Cannot remove root directory");
                return;
            }

            final boolean secureFiles = args.getBoolean(1);
            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File file = resolveInDirectory(secureDir, filePath);

            final boolean didSucceed =  FileController.removeDirectory(file);

            if (didSucceed) callbackContext.success();
            else callbackContext.error("File was not removed");
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Hands whatever FileController.read returns straight to success; an IOException while reading
     * becomes an error with its message.
     */
    private void read(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePath = args.getString(0);
            final boolean secureFiles = args.getBoolean(1);

            final File secureDir = FileController.getRequestDirectory(secureFiles, appName, context);
            final File file = resolveInDirectory(secureDir, filePath);

            try {
                callbackContext.success(FileController.read(file));
            }
            catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
            }
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [source URL, destination path, request headers, secure flag]. The destination is
     * resolved under the root and its parent folders are created before the transfer starts.
     */
    private void download(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String sourceUrl = args.getString(0);
            final String filePath = args.getString(1);
            final JSONObject headers = args.getJSONObject(2);
            final boolean isSecure = args.getBoolean(3);

            final File destinationDirectory = FileController.getRequestDirectory(isSecure, appName, context);
            final File destinationPath = resolveInDirectory(destinationDirectory, filePath);

            // mkdirs returns false when the folders already exist, so the log line appears only
            // when they are newly created.
            if (new File(destinationPath.getParent()).mkdirs()) {
                DebugLog.d(TAG, "Created download destination directory");
            }

            // Called before the task is built, so whatever it adds to the headers object travels
            // with the request.
            AWContainerApp.mSessionController.addStandardHeaders(headers);
            final HttpDownloadTask task = new HttpDownloadTask(sourceUrl, destinationPath, headers);
            // Builds the result from the task outcome: success, status as a string (a code of 404
            // becomes "404"), the error text if present, the file name and path when the download
            // succeeded, and the response headers. On failure only errorString goes to the error
            // callback.
            task.setCompleteCallback((taskResult) -> {
                JSONObject results = new JSONObject();

                try {
                    results.put("success", taskResult.success);
                    results.put("status", "" + taskResult.responseCode);
                    if (taskResult.errorString != null) {
                        results.put("error", taskResult.errorString);
                    }
                    if (taskResult.success) {
                        JSONObject fileData = new JSONObject();
                        fileData.put("fileName", destinationPath.getName());
                        fileData.put("filePath", destinationPath.getPath());
                        results.put("data", fileData);
                    }
                    if (taskResult.responseHeaders != null) {
                        JSONObject responseHeaders = new JSONObject();
                        for (Map.Entry<String, List<String>> entry : taskResult.responseHeaders.entrySet()) {
                            // Skip missing or "null" header keys
                            if (entry.getKey() != null && !entry.getKey().equals("null")) {
                                responseHeaders.put(entry.getKey(), entry.getValue());
                            }
                        }
                        results.put("headers", responseHeaders);
                    }
                }
                catch (JSONException e) {
                    // A failure while building is only logged, so the result is sent with whatever
                    // fields were added before it.
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }
                if (taskResult.success) {
                    callbackContext.success(results);
                }
                else {
                    callbackContext.error(taskResult.errorString);
                }
            });
            // The completion callback is attached before the transfer starts, and the session
            // controller supplies the token passed along with the request.
            task.executeTask(sourceUrl, filePath, AWContainerApp.mSessionController.getOtagToken(), null);
        }
        catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [file path, target URL, body name, form parameters, headers, secure flag]; the file
     * is resolved under the chosen root and the headers get the standard session headers before
     * the task is built.
     */
    private void upload(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 6) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePath = args.getString(0);
            final String targetUrl = args.getString(1);
            final String bodyName = args.getString(2);
            final JSONObject formParams = args.getJSONObject(3);
            final JSONObject headers = args.getJSONObject(4);
            final boolean isSecure = args.getBoolean(5);

            final File targetDirectory = FileController.getRequestDirectory(isSecure, appName, context);
            final File targetPath = resolveInDirectory(targetDirectory, filePath);

            AWContainerApp.mSessionController.addStandardHeaders(headers);
            HttpUploadTask task = new HttpUploadTask(targetPath, targetUrl, bodyName, formParams, headers);
            // Sends its result through success whatever the outcome, so the caller reads the
            // "success" field to tell a failed upload; status is put as received, unlike download,
            // which turns it into a string.
            task.setCallback((success, status, data, error, responseHeaders) -> {
                JSONObject results = new JSONObject();
                try {
                    results.put("success", success);
                    results.put("status", status);
                    if (error != null) {
                        results.put("error", error);
                    }

                    if (data != null) {
                        results.put("data", data);
                    }

                    if (responseHeaders != null) {
                        results.put("headers", responseHeaders);
                    }
                }
                catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }

                callbackContext.success(results);
            });
            // Starts the upload with the context; the callback above was set first so the outcome
            // is not missed.
            task.execute(context);
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Args are [file path, secure flag]. It asks FileShareController to launch an external app
     * with ACTION_VIEW for the resolved file, using the MIME type taken from the file's extension
     * and the provider authority built from the application id.
     */
    private void open(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        // Read before parsing so the message resource can be passed to FileShareController.
        final Resources resources = context.getResources();

        try {
            final String filePath = args.getString(0);
            final boolean isSecure = args.getBoolean(1);

            final File appDirectory = FileController.getRequestDirectory(isSecure, appName, context);
            final File appPath = resolveInDirectory(appDirectory, filePath);

            final FileModel fileModel = new FileModel(appPath);

            try {
                FileShareController.openFileWithAction(
                        (Activity)context,
                        Intent.ACTION_VIEW,
                        FileShareController.getMimeTypeFromExtension(fileModel.getExtension()),
                        fileModel,
                        AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER,
                        resources.getString(R.string.no_app_to_view_document_body)
                );
            }
            catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        }
        catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Matches open step for step except that it uses ACTION_EDIT, and it passes the same message
     * resource.
     */
    private void edit(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        final Resources resources = context.getResources();

        try {
            final String filePath = args.getString(0);
            final boolean isSecure = args.getBoolean(1);

            final File appDirectory = FileController.getRequestDirectory(isSecure, appName, context);
            final File appPath = resolveInDirectory(appDirectory, filePath);

            final FileModel fileModel = new FileModel(appPath);

            try {
                FileShareController.openFileWithAction(
                        (Activity)context,
                        Intent.ACTION_EDIT,
                        FileShareController.getMimeTypeFromExtension(fileModel.getExtension()),
                        fileModel,
                        AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER,
                        resources.getString(R.string.no_app_to_view_document_body)
                );
            }
            catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        }
        catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Matches open step for step except that it uses ACTION_SEND, and it passes the same message
     * resource.
     */
    private void share(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        final Resources resources = context.getResources();

        try {
            final String filePath = args.getString(0);
            final boolean isSecure = args.getBoolean(1);

            final File appDirectory = FileController.getRequestDirectory(isSecure, appName, context);
            final File appPath = resolveInDirectory(appDirectory, filePath);

            final FileModel fileModel = new FileModel(appPath);

            try {
                FileShareController.openFileWithAction(
                        (Activity)context,
                        Intent.ACTION_SEND,
                        FileShareController.getMimeTypeFromExtension(fileModel.getExtension()),
                        fileModel,
                        AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER,
                        resources.getString(R.string.no_app_to_view_document_body)
                );
            }
            catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        }
        catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * PDF files, with the extension compared case-insensitively so "PDF" and "Pdf" qualify, open
     * in the built-in viewer activity; every other file goes to open with the same args, which
     * parses and resolves the path again.
     */
    private void quicklook(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            final String filePath = args.getString(0);
            final boolean isSecure = args.getBoolean(1);

            final File appDirectory = FileController.getRequestDirectory(isSecure, appName, context);
            final File appPath = resolveInDirectory(appDirectory, filePath);

            final FileModel fileModel = new FileModel(appPath);
            final Activity activity = (Activity)context;

            if (fileModel.getExtension().toLowerCase().equals("pdf")) {
                Intent intent = new Intent(activity, PdfViewerActivity.class);
                intent.putExtra("document_filename", fileModel.getPath());
                // Launched through the activity, so any result returns to that activity and not to
                // this plugin; request code 0 is passed as given.
                activity.startActivityForResult(intent, 0);
                // Sent right after the viewer is started, not when the user closes it.
                callbackContext.success("File opened");
            }
            else {
                open(context, appName, args, callbackContext);
            }
        }
        catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Builds the file under the directory and compares canonical forms, which collapse ".." and
     * follow symbolic links. With directory /d and path "a/../b" the target /d/b passes; with
     * "../x" the target /x fails and a JSONException is thrown. The uncanonicalized file is what
     * comes back.
     */
    private static File resolveInDirectory(final File directory, final String path) throws JSONException {
        final File file = new File(directory, path);
        try {
            final String base = directory.getCanonicalPath();
            final String target = file.getCanonicalPath();
            // Adding the separator keeps a sibling such as /d2/x from matching base /d; a base
            // that already ends in a separator, such as "/", is used as it is.
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The equality branch admits "" and ".", which resolve to the directory itself.
            if (target.equals(base) || target.startsWith(prefix)) {
                return file;
            }
        }
        catch (IOException e) {
            // Wrapped as JSONException so that every caller's existing JSONException handler
            // reports it through the callback.
            throw new JSONException(e.getLocalizedMessage());
        }
        throw new JSONException("Path is outside of the app directory");
    }

    /**
     * Compares exact classes, so only a ModalAppWebviewActivity itself takes the first branch; any
     * other activity, including a subclass of it, is cast to AppViewActivity. execute calls this
     * for every request that is not parked, before the action is checked.
     */
    private String getAppNameFromActivity(final Activity activity) {
        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
            return ((ModalAppWebviewActivity)activity).getAppName();
        }
        else {
            return ((AppViewActivity)activity).getAppName();
        }
    }
}
