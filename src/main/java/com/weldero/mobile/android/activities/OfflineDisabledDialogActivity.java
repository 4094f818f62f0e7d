package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

// this is an activity source to present a dialog declaring the app is in offline mode due to administrative restrictions
// when the dialog is dismissed, we close this activity
public class OfflineDisabledDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        showAdminDialog();
    }

    private void showAdminDialog() {
        AlertDialog.Builder adb = AlertDialogHelper.create(this);
        adb.setTitle(R.string.error_dialog_title)
           .setMessage(R.string.settings_offline_disable)
           .setPositiveButton(R.string.error_dialog_dismiss, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   OfflineDisabledDialogActivity.this.finish();
               }
           }
        );

        // The dialog is built and shown through the builder. Dismissing it finishes this activity.
        adb.create();
        adb.show();
    }
}
