/*
 * Serves file requests from the web view for one app. It can open or share a file with another
 * app, list a folder, return a file's bytes as Base64 with name and type, and quick-look a local
 * file or a downloaded URL. execute reads the app name from the host activity on every call. It
 * hands most work to Cordova's thread pool, and those workers report through the callback. Before
 * touching disk, file paths are checked with isInFolder against the app's data folder, the public
 * Documents folder or the document-provider root. The activity and app name are stored in fields
 * that the worker threads read later.
 */
package com.weldero.mobile.android.plugins.awfinder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.helpers.CommonAccess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWFinder extends CordovaPlugin {
    private static final String TAG = "AWFinder";
    /**
     * Holds the most recently started download, replaced on each quickLook of a URL.
     */
    private HttpDownloadTask mDownloadTask;
    private String mAppName;
    private Activity mActivity;
    public AWFinder() { }

    /**
     * Index 0 is the path, or for quickLook the file name or URL, and getString throws when it is
     * missing. Index 1 is an optional file name. Every handled action returns true once its work
     * is queued, and an unknown action returns false.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean bValid = false;
        mActivity = cordova.getActivity();
        // Same exact-class test as elsewhere: anything that is not ModalAppWebviewActivity is cast
        // to AppViewActivity.
        if (mActivity.getClass().equals(ModalAppWebviewActivity.class))
        {
            ModalAppWebviewActivity act = (ModalAppWebviewActivity)mActivity;
            mAppName = act.getAppName();
        }
        else
        {
            AppViewActivity act = (AppViewActivity)mActivity;
            mAppName = act.getAppName();
        }

        final String path = args.getString(0);
        final String filename = args.length() > 1 ? args.getString(1) : null;

        if ("open".equals(action))
        {
            if (path != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        String fullPath = path;
                        // Joins with exactly one slash: "docs" and "a.pdf" give "docs/a.pdf", and
                        // so does "docs/".
                        if (filename != null)
                        {
                            if (!fullPath.endsWith("/"))
                                fullPath += "/";
                            fullPath += filename;
                        }

                        // A false result also covers a path outside the allowed folders, a missing
                        // or unreadable file, and a file with no handling app.
                        if (AWFinder.this.openFileInViewer(fullPath)) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("File viewer error: no viewer found.");
                        }
                    }
                });
            } else {
                callbackContext.error("File viewer error: incomplete path.");
            }

            bValid = true;
        }
        else if ("openDirect".equals(action))
        {
            if (path != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        if (AWFinder.this.openFileInViewer(path)) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("File viewer error: no viewer found.");
                        }
                    }
                });
            } else {
                callbackContext.error("File viewer error: no path specified.");
            }

            bValid = true;
        }
        else if ("share".equals(action))
        {
            if (path != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        if (AWFinder.this.shareFile(path)) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("File share error");
                        }
                    }
                });
            } else {
                callbackContext.error("File share error: no path specified.");
            }

            bValid = true;
        }
        else if ("list".equals(action))
        {
            if (path != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // Null comes back when the path leaves the app's data folder.
                        JSONArray result = AWFinder.this.getDirectoryListing(path);
                        if (result != null) {
                            callbackContext.success(result);
                        } else {
                            callbackContext.error("Directory listing error.");
                        }
                    }
                });
            } else {
                callbackContext.error("Directory listing error: no path specified.");
            }

            bValid = true;
        }
        else if ("filePathToData".equals(action))
        {
            bValid = true;
            if (path != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        String decodedPath = "";
                        try {
                            // Undoes percent-encoding, so "my%20file.pdf" becomes "my file.pdf".
                            decodedPath = URLDecoder.decode(path, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            DebugLog.d(TAG, e.getLocalizedMessage());
                        }

                        // Plain paths must lie inside the app's data folder.
                        String folder = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);
                        if(decodedPath.contains("content://"))
                        {
                            String reducedPath = decodedPath.replace("content://", "");
                            String[] arr = reducedPath.split(":");
                            folder = AWContainerApp.Application.getFilesDir().toString() + "/" + FileManager.getDocProviderRoot();
                            decodedPath = folder + "/" + arr[1];
                        }

                        File file = new File(decodedPath);
                        if (isInFolder(file, folder) && (file.exists()) && (file.canRead()))
                        {
                            BufferedInputStream bufferedInputStream = null;
                            // The whole file is read into one array sized from its length, and the
                            // Base64 text is about 4/3 of that (3 bytes become 4 characters).
                            int len = (int) file.length();
                            byte[] buffer = new byte[len];
                            try {
                                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                                bufferedInputStream.read(buffer, 0, len);
                                bufferedInputStream.close();
                                // Base64 encode the file data
                                byte[] encode_bytes;
                                String base64_string;
                                String filename_noExtension;
                                String mimetype;
                                String extension;
                                // NO_WRAP gives a single line without inserted newlines, suitable
                                // as one JSON string.
                                encode_bytes = Base64.encode(buffer, Base64.NO_WRAP);
                                base64_string = new String(encode_bytes);
                                // Only the last dot counts: "report.final.pdf" gives
                                // "report.final".
                                filename_noExtension = filenameWithoutExtension(file.getName());
                                extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
                                mimetype = null;
                                // When no type is found, mimetype stays null, and org.json's put
                                // with a null value leaves the "mimetype" key out of the object.
                                if (extension != null)
                                {
                                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                }

                                try {
                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("filename", filename_noExtension);
                                    dataObject.put("extension", extension);
                                    dataObject.put("mimetype", mimetype);
                                    // The byte length before encoding, not the length of the
                                    // Base64 text.
                                    dataObject.put("filesize", len);
                                    dataObject.put("data", base64_string);
                                    callbackContext.success(dataObject);
                                }
                                catch (JSONException e) {
                                    callbackContext.error("Could not create file object : " + e.getLocalizedMessage());
                                }
                            }
                            catch (FileNotFoundException e) {
                                DebugLog.e(TAG, e.getLocalizedMessage());
                                callbackContext.error("File to Base64 failed : " + e.getLocalizedMessage());
                            }
                            catch (IOException e) {
                                DebugLog.e(TAG, e.getLocalizedMessage());
                                callbackContext.error("File to Base64  failed : " + e.getLocalizedMessage());
                            }
                            finally {
                                // Closes the stream when an exception skipped the close inside the
                                // try.
                                if (bufferedInputStream != null) {
                                    try
                                    {
                                        bufferedInputStream.close();
                                    }
                                    catch (IOException e) {
                                        DebugLog.e(TAG, e.getLocalizedMessage());
                                    }
                                }
                            }
                        }
                        else
                        {
                            callbackContext.error("File to Base64 failed. Unable to read file.");
                        }

                    }
                });
            } else {
                callbackContext.error("File to Base64 Failed: no path specified.");
            }

        }
        else if ("quickLook".equals(action))
        {
            bValid = true;
            if (path != null)
            {
                cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                // Passes the whole argument array, since quickLook reads indexes 1
                                // and 2 itself.
                                AWFinder.this.quickLook(mActivity, callbackContext, args, mAppName);
                            }
                        });
            }
            else {
                callbackContext.error("File viewer error: no path specified.");
            }

        }

        return bValid;
    }

    /**
     * Resolves path under the app's data folder, with or without a leading slash: "/sub" and "sub"
     * both give "<data>/sub". A folder yields one object per child with filename, filesize,
     * lastmodified in epoch milliseconds, and type "folder" or "file". Any other path yields a
     * single "file" entry.
     */
    private JSONArray getDirectoryListing(String path) {
        JSONArray result = null;

        if (path != null) {
            String appDataFolderPath = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);
            String fullPath = null;
            if (path.startsWith("/"))
                fullPath = appDataFolderPath + path;
            else
                fullPath = appDataFolderPath + "/" + path;

            File appPath = new File(fullPath);
            if (!isInFolder(appPath, appDataFolderPath)) {
                return null;
            }
            try {
                result = new JSONArray();
                if (appPath.isDirectory()) {
                    // listFiles gives no fixed order, so entries come back in whatever order the
                    // file system returns.
                    for (File file : appPath.listFiles()) {
                        JSONObject fileObj = new JSONObject();
                        fileObj.put("filename", file.getName());
                        fileObj.put("filesize", file.length());
                        fileObj.put("lastmodified", file.lastModified());
                        fileObj.put("type", (file.isDirectory() ? "folder" : "file"));
                        result.put(fileObj);
                    }

                } else {
                    JSONObject fileObj = new JSONObject();
                    fileObj.put("filename", appPath.getName());
                    fileObj.put("filesize", appPath.length());
                    fileObj.put("lastmodified", appPath.lastModified());
                    fileObj.put("type", "file");
                    result.put(fileObj);
                }
            } catch (JSONException e) {
                // A JSON error here is only logged; the entries added so far are still returned.
                DebugLog.d(TAG, "listing directory", e);
            }
        }

        return result;
    }

    private boolean openFileInViewer(String path) {
        return openFileWithAction(Intent.ACTION_VIEW, path);
    }

    private boolean shareFile(String path) {
        return openFileWithAction(Intent.ACTION_SEND, path);
    }

    /**
     * Turns a path into a FileProvider content URI and starts a view or share intent for it,
     * returning true only when an activity was started. A path that contains neither the data
     * folder nor public Documents is taken as relative to the data folder. The path is URL-decoded
     * twice, so "a%2520b.pdf" becomes "a b.pdf". When no app can handle the intent, an error
     * dialog is shown instead.
     */
    private boolean openFileWithAction(final String actionString, String path) {
        Resources resources = mActivity.getResources();
        boolean bOpened = false;
        File externalDocuments = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        String publicDocuments = externalDocuments.getPath();
        // relative path, assume also data path
        String appDataFolderPath = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);

        if (!path.contains(appDataFolderPath) && !path.contains(publicDocuments))
        {
            path = appDataFolderPath + "/" + path;
        }

        if(path.startsWith("file:///"))
        {
            path = path.replace("file://", "");
        }

        File appPath = new File(decode(decode(path)));
        // The file must be inside the data folder or public Documents after canonical resolution,
        // and it must exist and be readable; otherwise nothing opens and false is returned.
        if ((isInFolder(appPath, appDataFolderPath) || isInFolder(appPath, publicDocuments)) && appPath.exists() && appPath.canRead()) {

            // The authority is the application id plus ".fileprovider", so the content URI goes
            // through the app's FileProvider and not a raw file path.
            Uri openUri = FileProvider.getUriForFile(mActivity,
                    AWContainerApp.appConfig.getApplicationId() + ".fileprovider",
                    appPath);

            // The type comes from the content URI's extension via extensionToMimeType, and it may
            // be null.
            String fileTypeMime = extensionToMimeType(MimeTypeMap.getFileExtensionFromUrl(openUri.toString()));
            Intent intent = null;
            // Sharing puts the URI in EXTRA_STREAM with a type; viewing sets it as data and grants
            // read permission on it.
            if(actionString.equals(Intent.ACTION_SEND))
            {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(fileTypeMime);
                intent.putExtra(Intent.EXTRA_STREAM,openUri);
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(openUri, fileTypeMime);
            }
            PackageManager packageManager = mActivity.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
            // startActivity would resolve.
            List<ResolveInfo> possibleActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (possibleActivities.size() > 0) {
                if(actionString.equals(Intent.ACTION_SEND))
                {
                    mActivity.startActivity(Intent.createChooser(intent,resources.getString(R.string.finder_share_file)));
                }
                else
                {
                    mActivity.startActivity(intent);
                }
                bOpened = true;
            }
            else
            {
                // The dialog is posted to the UI thread because this method runs on pool threads.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Resources resources = mActivity.getResources();
                        if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
                            ModalAppWebviewActivity act = (ModalAppWebviewActivity)mActivity;
                            act.postErrorDialog(resources.getString(R.string.no_app_to_view_document_body),
                                    resources.getString(R.string.no_app_to_view_document_ok_button),
                                    resources.getString(R.string.no_app_to_view_document_title));
                        }
                        else
                        {
                            AppViewActivity act = (AppViewActivity)mActivity;
                            act.postErrorDialog(resources.getString(R.string.no_app_to_view_document_body),
                                    resources.getString(R.string.no_app_to_view_document_ok_button),
                                    resources.getString(R.string.no_app_to_view_document_title));
                        }
                    }
                });
            }
        }
        return bOpened;
    }

    /**
     * Returns "" for null input and also when decoding throws, so a failed decode turns into an
     * empty path.
     */
    private String decode(String msg)
    {
        String retStr = "";
        if (msg != null)
        {
            try
            {
                retStr = URLDecoder.decode(msg, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                final String TAG = "AWSecureStorage";
                DebugLog.d(TAG, e.getMessage());
            }
        }

        return retStr;
    }

    /**
     * Whether the file's canonical path, with ".." parts and links resolved, is the folder or lies
     * beneath it.
     */
    private static boolean isInFolder(File file, String folder) {
        // Comparing with the separator appended keeps "/data/app2/x" from counting as inside
        // "/data/app". If either path cannot be resolved, the answer is false.
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String filenameWithoutExtension(String filename)
    {
        // Dropping file extension
        int index = filename.lastIndexOf(".");
        if (index != -1)
            return filename.substring(0, index);
        else
            return filename;
    }
    /**
     * Below API 21 (Lollipop) it reports an error and returns. Otherwise args[1], when present,
     * must hold a "headers" object, or the JSONException ends in an error callback. args[2] picks
     * the shared-access location instead of the app's storage folder. A name starting with "http"
     * is downloaded into that folder and then opened. Any other name is opened as a file inside
     * it.
     */
    private boolean quickLook(final Activity activity, final CallbackContext callbackContext, final JSONArray args, final String appName) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callbackResult(callbackContext, false, "Feature requires Android 5 or above");
            return true;
        }

        JSONObject headers = null;
        boolean isDownload = false;
        try {
            String filename = args.getString(0);
            if (args.length() > 1)
                headers = args.getJSONObject(1).getJSONObject("headers");

            if(headers == null) {
                headers = new JSONObject();
            }

            if (args.length() > 2)
                isDownload = args.getBoolean(2);

            String localPath = null;
            if (isDownload)
                localPath = CommonAccess.getSharedAccessLocation();
            else
                localPath = CommonAccess.getFileStorageLocationForApp(appName);

            // The comparison ignores case, so "http" and "https" URLs, written in any case, are
            // all downloaded.
            if (filename.toLowerCase().startsWith("http")) {
                final String destination = localPath + "/" + getFilenameFromPath(filename);

                downloadFile(filename, destination, new IDownloadCallback() {
                    @Override
                    public void downloadComplete(boolean success) {
                        if (success) {
                            boolean opened = openQuickLookView(activity, destination);
                            callbackResult(callbackContext, opened, opened ? "File opened" : "Could not open file");
                        }
                        else
                            callbackResult(callbackContext, false, "Could not download file");
                    }
                });
            } else {
                boolean opened = openQuickLookView(activity, localPath + "/" + filename);
                callbackResult(callbackContext, opened, opened ? "File opened" : "Could not open file");
            }
        } catch(JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            callbackResult(callbackContext, false, e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Sends message as the success value or as the error, so JavaScript gets text either way.
     */
    private void callbackResult(final CallbackContext callbackContext, boolean isSuccess, String message) {
        if (isSuccess) {
            callbackContext.success(message);
        }else {
            callbackContext.error(message);
        }
    }

    /**
     * A path ending in ".pdf", in any case, opens the in-app PdfViewerActivity (request code 0)
     * and always returns true. Other files go through openFileInViewer and its folder checks.
     */
    private boolean openQuickLookView(Activity activity, String documentPath) {
        if(documentPath.toLowerCase().endsWith(".pdf")) {
            Intent intent = new Intent(activity, PdfViewerActivity.class);
            intent.putExtra("document_filename", documentPath);
            activity.startActivityForResult(intent, 0);
            return true;
        } else {
            return openFileInViewer(documentPath);
        }
    }

    /**
     * Reports whether the download succeeded; quickLook uses it to open the file only after the
     * download is done.
     */
    private interface IDownloadCallback {
        public void downloadComplete(boolean success);
    }

    /**
     * The download gets an empty header object unless the URL is on the signed-in gateway, in
     * which case the session's standard headers are added. The session's token is passed to
     * executeTask in either case. The completion callback only forwards the result's success flag.
     */
    private void downloadFile(final String sourceUrl, final String destination, final IDownloadCallback callback) {
        File downloadFile = new File(destination);
        JSONObject headers = new JSONObject();
        if (isGatewayUrl(sourceUrl)) {
            AWContainerApp.mSessionController.addStandardHeaders(headers);
        }
        mDownloadTask = new HttpDownloadTask(sourceUrl, downloadFile, headers);
        mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
            @Override
            public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
                callback.downloadComplete(result.success);
            }
        });

        mDownloadTask.executeTask(sourceUrl, destination, AWContainerApp.mSessionController.getOtagToken(), null);
    }

    /** Whether the URL is on the signed-in gateway (same scheme, host and port), the one server the session's credentials go to. */
    private static boolean isGatewayUrl(String url) {
        Uri source = Uri.parse(url);
        Uri gateway = Uri.parse(new ServerController().getServer());
        return source.getHost() != null && source.getHost().equalsIgnoreCase(gateway.getHost())
                && String.valueOf(source.getScheme()).equalsIgnoreCase(gateway.getScheme()) && source.getPort() == gateway.getPort();
    }

    private String getFilenameFromPath(String encodedPath) {
        // Takes the text after the last separator, which for a URL is its last segment.
        return new File(encodedPath).getName();
    }

    public String extensionToMimeType(String extension) {
        // Lower-cases with Locale.US before the lookup. When the map knows no type and the
        // extension is "msg", the Outlook message type is used; otherwise the result can be null.
        String retStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (retStr == null && "msg".equals(extension.toLowerCase())) {
            retStr = "application/vnd.ms-outlook";
        }

        return retStr;
    }
}
