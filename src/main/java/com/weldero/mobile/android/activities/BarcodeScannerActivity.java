/*
 * Camera barcode scanner screen that gathers decoded codes of every format except QR and returns
 * them to the caller. onCreate reads the caller's extras and builds the preview and buttons.
 * onResume checks the camera permission, and restartCapture then registers this activity as result
 * handler, starts the camera and arms a timeout. Each decoded result stops the camera and goes
 * through processBarcode, which keeps only new codes in mBarcodes. In single mode the first code
 * ends the scan; in multiple mode the flash animation restarts capture, and the complete button,
 * the timeout or cancel ends it.
 */
package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();

    /*
     *  String array of permissions for camera access
     */
    public static final String[] PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
    };

    /*
     * Intent extra keys passed by the caller.
     */
    public static final String BARCODE_IS_MULTIPLE = "is_multiple";
    /**
     * Seconds before a running capture finishes on its own and returns whatever codes were
     * gathered; read as an int extra that defaults to 30.
     */
    public static final String BARCODE_TIMEOUT = "timeout";
    /**
     * Optional label texts for the complete and cancel buttons; when an extra is absent, the
     * layout's own text stays.
     */
    public static final String BARCODE_FINISH_TITLE = "finish_title";
    public static final String BARCODE_CANCEL_TITLE = "cancel_title";

    private ZXingScannerView mScannerView;
    private boolean mIsMultiple = false;
    private int mTimeoutSeconds = 30;
    private String mFinishTitle = null;
    private String mCancelTitle = null;

    private Handler mHandler = null;
    private Runnable mRunnable = null;

    /**
     * Codes decoded so far, in scan order and without duplicates. processBarcode is the only
     * method that adds to it, and finishScan returns it as the result.
     */
    ArrayList<String> mBarcodes = new ArrayList<String>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Get passed extras from caller.
        Intent intent = getIntent();
        setIsMultiple(intent.getBooleanExtra(BarcodeScannerActivity.BARCODE_IS_MULTIPLE, false));
        setTimeout(intent.getIntExtra(BarcodeScannerActivity.BARCODE_TIMEOUT, 30));
        setFinishTitle(intent.getStringExtra(BarcodeScannerActivity.BARCODE_FINISH_TITLE));
        setCancelTitle(intent.getStringExtra(BarcodeScannerActivity.BARCODE_CANCEL_TITLE));

        // Setup camera display (preview).
        setContentView(R.layout.barcode_scanning_activity);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.barcode_scanner_container);
        mScannerView = new ZXingScannerView(this);

        // Support all formats except QR codes
        List<BarcodeFormat> scannerFormats = new ArrayList<BarcodeFormat>();
        scannerFormats.addAll(ZXingScannerView.ALL_FORMATS);
        // The list is a copy made by addAll, so removing QR_CODE here leaves
        // ZXingScannerView.ALL_FORMATS itself unchanged.
        scannerFormats.remove(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(scannerFormats);

        mScannerView.setAutoFocus(true);
        contentFrame.addView(mScannerView);

        // Setup cancel button.
        TextView cancel = (TextView) findViewById(R.id.barcode_scanner_cancel);
        cancel.setOnClickListener((View btn) -> {
            cancelScan();
        });
        if (getCancelTitle() != null) {
            cancel.setText(getCancelTitle());
        }

        // Setup complete button.
        TextView next = (TextView) findViewById(R.id.barcode_scanner_complete);
        next.setOnClickListener((View btn) -> {
            finishScan();
        });
        // The complete button is only needed when several codes can be gathered; single mode hides
        // it because the first code ends the scan.
        next.setVisibility(getIsMultiple() ? View.VISIBLE : View.GONE);
        if (getFinishTitle() != null) {
            next.setText(getFinishTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Capture starts here rather than in onCreate so that it is set up again each time the
        // screen returns. Without the permission, the request's success callback starts it
        // instead.
        if (hasPermissions(PERMISSIONS, BarcodeScannerActivity.this)) {
            restartCapture();
        } else {
            requestPermissions(PERMISSIONS, BarcodeScannerActivity.this);
        }

     }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's permission answer to a PermissionsActivity helper rather than
        // handling it here.
        new PermissionsActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera while the screen is not in the foreground; onResume starts it again
        // through restartCapture.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The camera is stopped on each result so that no second decode arrives while this one is
        // handled; processBarcode then restarts capture or ends the activity.
        mScannerView.stopCamera();

        if (rawResult != null) {
            String result = rawResult.getText();
            DebugLog.d(TAG, "Barcode received in format: " + rawResult.getBarcodeFormat().toString());

            if (result != null) {
                processBarcode(result);
            }
        }
    }

    public void processBarcode(String code) {
        // A code already in the list is ignored and capture restarts at once. A new code is
        // stored, and its restart waits for the flash to end. Example: scanning A, A, B in
        // multiple mode leaves [A, B].
        if (getBarcodes().contains(code)) {
            // Restart preview to try again.
            restartCapture();
        } else {
            // Add code to list and display flash animation.
            getBarcodes().add(code);
            flash();
        }

        // In single mode the first code is always new, so this finishes just after the flash
        // starts. The flash then sees isFinishing() and does not restart the camera.
        if (!getIsMultiple()) {
            // Single scan only - finish.
            finishScan();
        }
    }

    public void setIsMultiple(boolean isMultiple) {
        mIsMultiple = isMultiple;
    }

    public boolean getIsMultiple() {
        return mIsMultiple;
    }

    public void setTimeout(int timeout) {
        mTimeoutSeconds = timeout;
    }

    public int getTimeout() {
        return mTimeoutSeconds;
    }

    public void setFinishTitle(String title) {
        // A null title is ignored, so a missing extra keeps the current value (null by default)
        // and the layout text is kept.
        if (title != null) {
            mFinishTitle = title;
        }
    }

    public String getFinishTitle() {
        return mFinishTitle;
    }

    public void setCancelTitle(String title) {
        if (title != null) {
            mCancelTitle = title;
        }
    }

    public String getCancelTitle() {
        return mCancelTitle;
    }

    public ArrayList<String> getBarcodes() {
        return mBarcodes;
    }

    /**
     * Each restart also re-arms the timeout, so in multiple mode the limit counts from the latest
     * scan rather than from opening the screen.
     */
    public void restartCapture() {
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        startTimer();
    }

    /**
     * Ends with RESULT_CANCELED and no data. The timer is stopped first so that its queued
     * finishScan does not fire after the user has cancelled.
     */
    private void cancelScan() {
        stopTimer();

        setResult(Activity.RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan cancelled by user.");
        finish();
    }

    private void finishScan() {
        stopTimer();

        Intent resultData = new Intent();
        // The caller reads the codes under the key barcode_result; after a timeout with no scans,
        // this is an empty list.
        resultData.putExtra("barcode_result", getBarcodes());
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    void flash() {
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.GREEN);

        // A full-size green view laid over the preview fades from opaque to 10% alpha over 250 ms
        // as confirmation of a new code.
        mScannerView.addView(view);

        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.1f);
        fade.setDuration(250);
        fade.setStartOffset(0);

        fade.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mScannerView.removeView(view);
                // Capture restarts only while the activity is still open; in single mode
                // finishScan has already run.
                if (!isFinishing()) {
                    restartCapture();
                }
            }
        });

        view.startAnimation(fade);
    }

    private void startTimer() {
        // Removing any queued runnable first means only one timeout is pending, however often
        // capture restarts.
        stopTimer();

        mHandler = new Handler();
        mRunnable = () -> {
            finishScan();
        };

        // The timeout is in seconds and postDelayed takes milliseconds, so the default 30 gives
        // 30000 ms.
        mHandler.postDelayed(mRunnable, getTimeout() * 1000);
    }

    private void stopTimer() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    public boolean hasPermissions(final String[] permissions, final Activity activity) {
        // Before Android M (API 23), permissions are granted at install time, so no runtime check
        // is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        PermissionsActivity permissionsChecker = new PermissionsActivity();
        return permissionsChecker.hasPermission(permissions, activity);
    }

    public void requestPermissions(String[] permissions, final Activity activity) {
        PermissionsActivity permissionsChecker = new PermissionsActivity();

        // When the permission is granted, capture starts; when it is denied, a toast is shown and
        // the scan ends as cancelled.
        permissionsChecker.requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {
            @Override
            public void success() {
                restartCapture();
            }

            @Override
            public void error() {
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                cancelScan();
            }
        });
    }
}
