package com.weldero.mobile.android.captiva;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import emc.captiva.mobile.sdk.CaptureImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers for document capture: the licence hand-over to the capture SDK, the capture parameters
 * read from the GPREF_* preferences, error dialogs and image files.
 */
public class CoreHelper {
    private static final String TAG = CoreHelper.class.getSimpleName();

    /** Option key: true when the capture window should draw the detected document edges. */
    public static final String USE_QUAD_VIEW = "UseQuadView";

    /** Hands the licence and application id stored in the preferences to the capture SDK. */
    public static void license(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String licence = prefs.getString(getStringResource(activity, R.string.GPREF_LICENSE), "");
        String applicationId = prefs.getString(getStringResource(activity, R.string.GPREF_APPLICATIONID), "");
        if (!CaptureImage.addLicenseKey(applicationId, licence)) {
            Log.w(TAG, "The capture SDK did not accept the licence");
        }
    }

    public static String getStringResource(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static void displayError(Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialogHelper.create(activity)
                .setTitle(R.string.error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.error_dialog_dismiss, null)
                .show();
    }

    /** The file path behind a file: or media content: URI, or null when there is none. */
    public static String getFilePathFromContentUri(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "No file path for " + uri, e);
        }
        return null;
    }

    /** The public pictures folder, created if missing. */
    public static String getImageGalleryPath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /** For example "Img_20240131_142501_123.JPG" for prefix "Img" and extension ".JPG". */
    public static String getUniqueFilename(String prefix, String extension) {
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension;
    }

    /** Copies the stream into the file, replacing it, and closes the stream. */
    public static void saveFile(InputStream input, File file) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The take-picture parameters from the preferences DocumentProjectActivity writes: booleans for
     * the sensors and switches, numbers stored as strings for the delay, timeout and quadrilateral
     * quality. Always sets USE_QUAD_VIEW in options, on when the quality sensor checks the
     * document edges.
     */
    public static HashMap<String, Object> getTakePictureParametersFromPrefs(Context context, HashMap<String, Object> options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, Object> params = new HashMap<>();

        params.put("SensorLight", getBoolean(context, prefs, R.string.GPREF_SENSOR_LIGHT, false));
        params.put("SensorMotion", getBoolean(context, prefs, R.string.GPREF_SENSOR_MOTION, true));
        params.put("SensorFocus", getBoolean(context, prefs, R.string.GPREF_SENSOR_FOCUS, true));
        boolean quality = getBoolean(context, prefs, R.string.GPREF_SENSOR_QUALITY, true);
        params.put("SensorQuality", quality);
        params.put("Guidelines", getBoolean(context, prefs, R.string.GPREF_GUIDELINES, true));
        params.put("Crop", getBoolean(context, prefs, R.string.GPREF_PICTURE_CROP, true));
        params.put("OptimalConditionsRequired", getBoolean(context, prefs, R.string.GPREF_OPTIMALCONDREQ, true));
        params.put("AutoCapture", getBoolean(context, prefs, R.string.GPREF_AUTOCAPTURE, true));
        params.put("CaptureDelay", getInt(context, prefs, R.string.GPREF_CAPTUREDELAY, 500));
        params.put("CaptureTimeout", getInt(context, prefs, R.string.GPREF_CAPTURETIMEOUT, 60000));
        params.put("QuadrilateralQuality", getInt(context, prefs, R.string.GPREF_SENSOR_QUALITY_QUADRILATERAL_VALUE, 50));

        options.put(USE_QUAD_VIEW, quality);
        return params;
    }

    private static boolean getBoolean(Context context, SharedPreferences prefs, int keyId, boolean defaultValue) {
        return prefs.getBoolean(getStringResource(context, keyId), defaultValue);
    }

    private static int getInt(Context context, SharedPreferences prefs, int keyId, int defaultValue) {
        try {
            return Integer.parseInt(prefs.getString(getStringResource(context, keyId), Integer.toString(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
