/*
 * Shows a camera preview limited to QR codes and hands the decoded text back to the caller as the
 * activity result. onCreate builds the scanner view and wires the cancel button. onResume
 * registers this activity as the result handler and starts the camera if camera permission is
 * held, or asks for it first. onPause stops the camera. A decoded code, a failed scan, the cancel
 * button and a denied permission each set a result before finish().
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * QR Code Scanner Activity
 * To use this class call Activity#startActivityForResult(Intent, int).
 * If the scan is successful, the scanned text is returned under "qr_code_result"; otherwise the result is canceled.
 */
public class QRCodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();
    /**
     * Only the camera permission is needed; it is kept as an array because hasPermissions and
     * requestPermissions take one.
     */
    public static final String[] PERMISSIONS = {android.Manifest.permission.CAMERA};
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.qr_scanner);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.qr_scanner_container);
        mScannerView = new ZXingScannerView(this);
        // Limiting the formats to QR_CODE keeps other barcode types from reaching handleResult.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        mScannerView.setAutoFocus(true);

        // The scanner view is built in code and placed in the layout's container, so the layout
        // supplies only the frame and the cancel button.
        contentFrame.addView(mScannerView);
        View cancelButton = findViewById(R.id.qr_scanner_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on every resume, before the camera starts, so decoded
        // codes reach handleResult.
        mScannerView.setResultHandler(this);
        if (hasPermissions(PERMISSIONS, this)) {
            mScannerView.startCamera();
        } else {
            // The camera is not started here; when permission is granted, the callback's success()
            // starts it.
            requestPermissions(PERMISSIONS, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The system's answer is passed to a new PermissionsActivity instance rather than handled
        // in this class.
        new PermissionsActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while the activity is in the background, and onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The camera stops before the outcome is decided, so no more frames are decoded while the
        // activity finishes.
        mScannerView.stopCamera();
        if (rawResult != null) {
            String resultString = rawResult.getText();
            // Only non-null text counts as success; a null result or null text falls through to
            // the canceled path below.
            if (resultString != null) {
                DebugLog.d(TAG, "QRCode received in format: " + rawResult.getBarcodeFormat().toString());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("qr_code_result", resultString);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                return;
            }
        }
        setResult(Activity.RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan failure.");
        finish();
    }

    private void cancelScan() {
        setResult(Activity.RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan cancelled by user.");
        finish();
    }

    public boolean hasPermissions(final String[] permissions, final Activity activity) {
        // Below Android 6.0 (API 23), permissions are granted at install time, so there is nothing
        // to check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PermissionsActivity permissionsActivity = new PermissionsActivity();
        return permissionsActivity.hasPermission(permissions, activity);
    }

    public void requestPermissions(String [] permissions, final Activity activity ) {
        // success() starts the camera that onResume skipped; error() shows a toast and ends the
        // scan as canceled.
        new PermissionsActivity().requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {

            @Override
            public void success() {
                mScannerView.startCamera();
            }

            @Override
            public void error() {
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                cancelScan();
            }
        });
    }

}
