/*
 * Opens a QR-code or barcode scanner activity when the web layer asks, and returns the scanned
 * text to JavaScript. execute stores the callback in mCallbackContext, reads the options for the
 * barcode action and hands off to one of two launch methods. Each launch method starts its scanner
 * for a result under its own request code. The result comes back to onActivityResult, either
 * through the modal activity or through a callback registered on AppViewActivity, and is matched
 * by request code to a single success or error reply. mCallbackContext holds only the latest
 * context, so a second execute before a result arrives replaces the first.
 */
package com.weldero.mobile.android.plugins.awqrcodereader;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.BarcodeScannerActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.QRCodeScannerActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AWQRCodeReader extends CordovaPlugin {
    private static final String ACTION_SCAN = "scan";
    private static final String ACTION_BARCODE = "barcode";

    public static final String kQRCodeResult = "qr_code_result";
    public static final String kBarcodeResult = "barcode_result";

    /**
     * Request codes tag each launch so onActivityResult can tell a QR result (501) from a barcode
     * result (502); the two values must stay distinct.
     */
    private int QR_CODE_SCAN_REQUEST = 501;
    private int BARCODE_SCAN_REQUEST = 502;
    private CallbackContext mCallbackContext = null;

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getActivity();

        // Stored before dispatch so the later onActivityResult can answer this call; it is set
        // even for an unknown action that returns false.
        mCallbackContext = callbackContext;

        if (ACTION_SCAN.equals(action)) {
            launchQRScanner(activity);
            return true;
        } else if (ACTION_BARCODE.equals(action)) {
            // Each option falls back when it is missing or JSON null. For example, args [true]
            // give multiple scanning, a timeout of 30 and null titles, while [null, 10, "Done"]
            // give single scanning, a timeout of 10, the finish title Done and a null cancel
            // title.
            boolean isMultiple = args.isNull(0) ? false : args.getBoolean(0);
            int timeout = args.isNull(1) ? 30 : args.getInt(1);
            String finish_title = args.isNull(2) ? null : args.getString(2);
            String cancel_title = args.isNull(3) ? null : args.getString(3);

            launchBarcodeScanner(activity, isMultiple, timeout, finish_title, cancel_title);
            return true;
        } else {
            // Returning false lets Cordova report the action as not found.
            return false;
        }
    }

    private void launchQRScanner(final Activity activity) {
        Intent qrCodeScannerIntent =   new Intent(activity,QRCodeScannerActivity.class);
        // The exact-class test sends only ModalAppWebviewActivity itself to the first branch; any
        // other activity, a subclass included, is cast to AppViewActivity and throws
        // ClassCastException if it is not one.
        if(activity.getClass().equals(ModalAppWebviewActivity.class)) {
            ((ModalAppWebviewActivity)activity).startActivityForResult(this,qrCodeScannerIntent,QR_CODE_SCAN_REQUEST);
        } else {
            ((AppViewActivity)activity).setAppWorksActivityResultCallback(new AppViewActivity.ActivityResultCallback() {
                @Override
                public void onComplete(int _requestCode, int _resultCode, Intent _intent) {
                    // Forwards to this plugin's own onActivityResult, so both branches end in the
                    // same result handling.
                    onActivityResult(_requestCode, _resultCode, _intent);
                }
            });
            ((AppViewActivity)activity).startActivityForResult(this,qrCodeScannerIntent,QR_CODE_SCAN_REQUEST);
        }
    }

    private void launchBarcodeScanner(final Activity activity, boolean isMultiple, int timeout, String finish_title, String cancel_title) {
        // The intent is built on the application context, and the extras below carry the parsed
        // options to BarcodeScannerActivity under these keys.
        Intent barcodeScannerIntent =   new Intent(AWContainerApp.Application.getApplicationContext(),BarcodeScannerActivity.class);
        barcodeScannerIntent.putExtra("is_multiple", isMultiple);
        barcodeScannerIntent.putExtra("timeout", timeout);

        barcodeScannerIntent.putExtra("finish_title", finish_title);
        barcodeScannerIntent.putExtra("cancel_title", cancel_title);

        if(activity.getClass().equals(ModalAppWebviewActivity.class)) {
            ((ModalAppWebviewActivity)activity).startActivityForResult(this,barcodeScannerIntent,BARCODE_SCAN_REQUEST);
        } else {
            ((AppViewActivity)activity).setAppWorksActivityResultCallback((requestCode, resultCode, data) -> onActivityResult(requestCode, resultCode, data));
            ((AppViewActivity)activity).startActivityForResult(this,barcodeScannerIntent,BARCODE_SCAN_REQUEST);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false unless a matching request code, RESULT_OK and a non-null result extra all
        // hold, so every other path ends in exactly one error reply.
        boolean success = false;

        if (requestCode == QR_CODE_SCAN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra(kQRCodeResult);
                if (result != null) {
                    mCallbackContext.success(result);
                    success = true;
                }
            }
        } else if (requestCode == BARCODE_SCAN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The list is wrapped as a JSON array in list order; for example, ["A1","B2"]
                // reaches JavaScript as that same array.
                ArrayList<String> result = data.getStringArrayListExtra(kBarcodeResult);
                if (result != null) {
                    JSONArray results = new JSONArray(result);
                    mCallbackContext.success(results);
                    success = true;
                }
            }
        }

        if (!success) {
            mCallbackContext.error("Unable to read QR Code");
        }
    }
}
