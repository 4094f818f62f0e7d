/*
 * Lets a web page pick one local file and then uploads it through the FileTransfer plugin. The
 * JavaScript side gets its results on the callback of its own "open" call. execute stores the
 * callback, the call's arguments and the host activity's plugin manager, then opens the system
 * picker and keeps the callback open. onActivityResult turns the chosen URI into a native path
 * with the FilePath plugin. It then builds FileTransfer's positional upload arguments and runs
 * FileTransfer "upload" under the original callback id, so upload results reach the caller of
 * "open". The host activity must be a ModalAppWebviewActivity or an AppViewActivity, because both
 * branches cast to one of them.
 */
package com.weldero.mobile.android.plugins.awfilechooser;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.hiddentao.cordova.filepath.FilePath;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWFileChooser extends CordovaPlugin {
    private static final String TAG = "AWFileChooser";
    /**
     * Request code that onActivityResult matches to tell the picker's result apart from other
     * activity results.
     */
    private static final int PICK_FILE_REQUEST = 1;

    private Activity mActivity;
    private PluginManager mPluginManager;
    private CallbackContext mCallbackContext;
    /**
     * Static, so every instance in the process shares it; each upload argument string takes the
     * next value as its request id, starting at 0.
     */
    private static int mReqCounter = 0;
    /**
     * Arguments of the last "open" call; index 0 becomes the upload server.
     */
    JSONArray mArgs;

    /**
     * Returns false for any action other than "open", so Cordova treats it as unknown; "open"
     * returns true at once and answers later through the kept callback.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean bValid = false;
        mActivity = cordova.getActivity();

        // Exact class match: any other activity, including a subclass of ModalAppWebviewActivity,
        // goes to the AppViewActivity cast.
        if (mActivity.getClass().equals(ModalAppWebviewActivity.class))
        {
            ModalAppWebviewActivity act = (ModalAppWebviewActivity)mActivity;
            mPluginManager = act.getPluginManager();
        }
        else
        {
            AppViewActivity act = (AppViewActivity)mActivity;
            mPluginManager = act.getPluginManager();
        }

        if ("open".equals(action)) {
            // Kept for onActivityResult; a second "open" before the first finishes replaces it.
            mCallbackContext = callbackContext;
            mArgs = args;

            chooseFile();
            bValid = true;
        } else {
            bValid = false;
        }

        return bValid;
    }

    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type, but only items that can be opened as a stream (CATEGORY_OPENABLE) and
        // that are on the device (EXTRA_LOCAL_ONLY).
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooser = Intent.createChooser(intent, mActivity.getResources().getString(R.string.file_chooser_label));
        // Starting through the host activity with this plugin as the first argument routes the
        // picker's result back to onActivityResult below.
        if (mActivity.getClass().equals(ModalAppWebviewActivity.class))
        {
            ((ModalAppWebviewActivity) mActivity).startActivityForResult(this, chooser, PICK_FILE_REQUEST); // call the method onActivityResult overridden to process the selected file
        }
        else
        {
            ((AppViewActivity) mActivity).startActivityForResult(this, chooser, PICK_FILE_REQUEST); // call the method onActivityResult overridden to process the selected file
        }

        // NO_RESULT with keepCallback holds the JavaScript callback open so the later error or
        // upload result can still be delivered on it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(pluginResult);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST && mCallbackContext != null) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    DebugLog.d(TAG, "Uploading file: " + uri.toString());
                    uploadTheFile(uri);
                } else {
                    mCallbackContext.error("No valid file chosen.");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Without keepCallback this closes the callback, and neither the success handler
                // nor the error handler runs.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                mCallbackContext.sendPluginResult(pluginResult);
            } else {
                mCallbackContext.error("Unspecified error: " + String.valueOf(resultCode));
            }
        }
    }

    /**
     * Builds an 11-entry JSON array whose positions follow the comments below. For
     * "/storage/emulated/0/Download/report.pdf", entry 0 is that path and entry 3 is "report.pdf".
     * Entry 9 on the first call in the process is "0".
     */
    private String createUploadArgStr(JSONArray inCordovaFileTransferOptions, String inFilePath, Uri inUri)
    {
        JSONArray retArgs = new JSONArray();
        String fileType = getMimeType(mActivity, inUri);
        String rawFilename;

        // Runs i from 0 through 10 inclusive, so exactly 11 entries are added, in position order.
        for(int i = 0; i <= 10; i++)
        {
            switch(i)
            {
                case 0: // Transfer.BuildOptions.OPTION_FILEURL
                    retArgs.put(inFilePath);
                    break;
                case 1: // Transfer.BuildOptions.OPTION_SERVER
                    // When the "open" call gave no server, this puts the four-letter string
                    // "null", not a JSON null.
                    retArgs.put(inCordovaFileTransferOptions.optString(0, "null"));
                    break;
                case 2: // Transfer.BuildOptions.OPTION_FILEKEY
                    retArgs.put((String)null);
                    break;
                case 3: // Transfer.BuildOptions.OPTION_FILENAME
                    rawFilename = inFilePath.substring(inFilePath.lastIndexOf("/") + 1);
                    retArgs.put(rawFilename);
                    break;
                case 4: // Transfer.BuildOptions.OPTION_MIMETYPE
                    retArgs.put(fileType);
                    break;
                case 5: // Transfer.BuildOptions.OPTION_HTTPMETHOD
                    retArgs.put((String)null);
                    break;
                case 6: // copyToInbox
                    retArgs.put("false");
                    break;
                case 7: // Headers
                case 8: // transfer stats
                    retArgs.put((String)null);
                    break;
                case 9: // requestId
                    // Post-increment: this upload uses the current value and the next upload gets
                    // one more.
                    retArgs.put(String.valueOf(mReqCounter++));
                    break;
                default:
                    retArgs.put((String)null);
                    break;
            }
        }

        return retArgs.toString();
    }

    /**
     * For a content URI, the type is whatever the providing app declares through ContentResolver.
     * For other URIs it comes from the file extension, so ".../photo.jpg" gives "image/jpeg".
     * Either way it can be null when nothing is known.
     */
    private String getMimeType(Context inContext, Uri loadUri)
    {
        String retStr;

        if (loadUri.getScheme().equals("content"))
        {
            // Android file is identified as a content scheme
            ContentResolver cr = inContext.getContentResolver();
            retStr = cr.getType(loadUri);
        }
        else
        {
            // Otherwise figure out the type from the url.
            File srcFile = new File(loadUri.getPath());
            // Uri.fromFile turns the path back into an encoded file URL, which is the form
            // getFileExtensionFromUrl parses.
            retStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(srcFile).toString()));
        }
        return retStr;
    }

    /**
     * Passing the stored callback id makes FileTransfer send its results straight to the
     * JavaScript caller of "open", bypassing this plugin.
     */
    private void uploadTheFile(Uri inUri)
    {
        if ((inUri != null) && (mArgs != null)) {
            String filePath = getPathFromUri(inUri);
            if (filePath != null) {
                String argsStr = createUploadArgStr(mArgs, filePath, inUri);
                mPluginManager.exec(
                        "FileTransfer",
                        "upload",
                        mCallbackContext.getCallbackId(),
                        argsStr);
            } else {
                mCallbackContext.error("Invalid file path.");
            }
        }
    }

    /**
     * Runs a private FilePath instance that shares this plugin's Cordova context, web view and
     * preferences. The one-element array lets the anonymous callback hand its value out. The value
     * is read as soon as execute returns, so only a result sent during that call is seen.
     * Otherwise null comes back, and uploadTheFile reports that as an invalid path.
     */
    private String getPathFromUri(Uri inDocUri)
    {
        // The plugin's public route: resolveNativePath answers "file://" + path, or an error.
        final String[] retStr = new String[1];
        FilePath filePath = new FilePath();
        filePath.privateInitialize("FilePath", cordova, webView, preferences);
        try {
            // Overriding sendPluginResult keeps the answer inside this method; nothing goes to the
            // web view under the null callback id.
            filePath.execute("resolveNativePath", new JSONArray().put(inDocUri.toString()), new CallbackContext(null, webView) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
                        retStr[0] = result.getStrMessage().substring("file://".length());
                    }
                }
            });
        } catch (JSONException e) {
            // On a JSON error the array slot is still null, so null is returned.
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        return retStr[0];
    }
}
