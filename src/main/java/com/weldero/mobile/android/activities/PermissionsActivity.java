/*
 * Checks and requests Android runtime permissions and routes the outcome to a callback.
 * hasPermission answers without prompting. requestPermission stores the callback in the shared
 * static field and asks the system. onRequestPermissionsResult later calls success or error on
 * that stored callback for request code 10.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsActivity extends Activity  {

    public interface PermissionCallback {
        void success();

        void error();
    }

    // Static: the result reaches the asking activity, which hands it on to a new PermissionsActivity.
    private static PermissionCallback mPermissionCallback;

    /**
     * Returns true only when no listed permission is reported as denied, and the loop stops at the
     * first denial. An empty array gives true, and so does any call below API 23.
     */
    public boolean hasPermission(String permissions[], Activity activity) {

        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission is automatically granted on sdk<23 upon installation
            return hasPermission;
        }

        for (String permission : permissions) {

            int result = ContextCompat.checkSelfPermission(activity, permission);
            hasPermission = result != PackageManager.PERMISSION_DENIED;
            if (!hasPermission) {
                break;
            }
        }

        return hasPermission;
    }

    public void requestPermission(String permissions[], Activity activity, PermissionCallback callback) {

        mPermissionCallback = callback;
        // The request code 10 must match the check in onRequestPermissionsResult, which fires the
        // stored callback.
        ActivityCompat.requestPermissions(activity, permissions, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {

            // Only the first grant result decides, and an empty result array counts as an error.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (mPermissionCallback != null) {
                    mPermissionCallback.success();
                }

            } else {
                if (mPermissionCallback != null) {
                    mPermissionCallback.error();
                }
            }
        }
    }
}
