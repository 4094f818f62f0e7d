/*
 * Shows a non-cancelable alert that the network was lost, with its message chosen by the MDM
 * policy. When offline access is not permitted, the dismiss button logs the session off and starts
 * StartupActivity in a cleared new task from the application context. In either case the activity
 * then finishes, and onDestroy dismisses the dialog.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

public class NetworkLostDialogActivity extends Activity {

    @SuppressWarnings( "unused" )
    private static final String TAG = NetworkLostDialogActivity.class.getSimpleName();

    private AlertDialog mDialog = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        showDialog();
    }

    private void showDialog() {
        // Defaults to the offline message; a policy that forbids offline access switches it to the
        // logout message.
        int message = R.string.net_dialog_offline;

        AlertDialog.Builder builder = AlertDialogHelper.create(this);

        if (!AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted) {
            message = R.string.net_dialog_logout;
        }

        // Only the button closes it, so back cannot skip the logoff or leave this activity open.
        builder.setTitle(R.string.net_dialog_title)
               .setMessage(message)
               .setCancelable(false)
               .setPositiveButton(R.string.error_dialog_dismiss, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       if( !AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted ) {
                           AWContainerApp.mSessionController.doLogoff();

                           // Starting an activity from the application context requires
                           // FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK removes the activities already in
                           // that task.
                           Intent startLogin = new Intent(AWContainerApp.Application, StartupActivity.class);
                           startLogin.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                           AWContainerApp.Application.startActivity(startLogin);
                       }

                       NetworkLostDialogActivity.this.finish();
                   }
        });

        mDialog = builder.create();

        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // showDialog sets mDialog during onCreate; dismissing it here keeps its window from
        // outliving the activity.
        mDialog.dismiss();
        super.onDestroy();
    }
}
