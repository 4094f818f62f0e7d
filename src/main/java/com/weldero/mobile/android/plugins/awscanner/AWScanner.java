/*
 * Cordova plugin that opens the document scanner activity for the "scanDocument" action and passes
 * the scanned string back to JavaScript. execute stores the callback and registers
 * onActivityResult with the hosting activity before starting the scanner, so the result is routed
 * back here. onActivityResult then sends that stored callback either the result string or one
 * error.
 */
package com.weldero.mobile.android.plugins.awscanner;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.DocumentProjectActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * This class provides access to the AppWorks Document Scanner
 *
 */
@SuppressWarnings("unused")
public class AWScanner extends CordovaPlugin {

    /**
     * Request code that onActivityResult matches to recognise the scanner's reply.
     */
    private int DOCUMENT_SCANNER_REQUEST = 505;
    private CallbackContext mCallbackContext = null;

    public static final String DOCUMENT_SCANNER_RESULT = "document_scanner_result";

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        AppViewActivity activity = (AppViewActivity)cordova.getActivity();
        if("scanDocument".equals(action)) {
            // Defaults to 0 when the first argument is absent or JSON null, and is passed to the
            // scanner as the RESULT_TYPE extra.
            int resultType = 0;
            if(!args.isNull(0)) {
                resultType = args.getInt(0);
            }

            Intent i = new Intent(activity, DocumentProjectActivity.class);
            i.putExtra("RESULT_TYPE", resultType);

            // Kept in a field because the answer arrives later in onActivityResult; a second scan
            // started before the first returns replaces it.
            mCallbackContext = callbackContext;

            activity.setAppWorksActivityResultCallback(this::onActivityResult);
            activity.startActivityForResult(AWScanner.this, i, DOCUMENT_SCANNER_REQUEST);

            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean success = false;
        // A cancelled scan, another request code, or a missing result extra all end in the error
        // below.
        if(requestCode == DOCUMENT_SCANNER_REQUEST && resultCode == Activity.RESULT_OK) {
            String scanResult = intent.getStringExtra(DOCUMENT_SCANNER_RESULT);
            if (scanResult != null) {
                success = true;
                mCallbackContext.success(scanResult);
            }
        }

        if(!success) {
            mCallbackContext.error("Unable to scan document");
        }
    }
}
