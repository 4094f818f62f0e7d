/*
 * Shows a non-cancelable update dialog for the configured single app and runs its install, keeping
 * the dialog's Done button disabled until the install reports back. onCreate looks up the app's
 * model in the shared app list, builds the dialog, then starts an AppInstallController. That
 * controller's completion callback either enables the button or first swaps in an error message.
 * Finishing either way records in the shared config that the single app was updated.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;

public class SingleAppUpdateActivity extends AWActivity {
	private static final String TAG = SingleAppUpdateActivity.class.getSimpleName();
	private String mAppName = null;
	private String mDisplayName = null;
	private AlertDialog mDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			AppDataModel appDataObj = AWContainerApp.mAppsListData.get(AWContainerApp.appConfig.getSingleAppName());
			// The names are stored and the dialog built only when the status is exactly
			// "updatable".
			if ("updatable".equals(appDataObj.installStatus)) {
				mAppName = appDataObj.name;
				mDisplayName = appDataObj.displayName;
				createDialog();
			}
			final AppInstallController installController = new AppInstallController(this, mAppName, "app");
			installController.setCompleteCallback(new AppInstallController.InstallCompleteCallback() {
				@Override
				public void onComplete(boolean success) {
					if (success) {
						enableFinish();
					} else {
						postError();
					}
				}
			});
			installController.startInstall();

		} catch (Exception e) {
			// Any failure during setup ends here, including a lookup that yields no app model. The
			// dialog must be built before postError, because postError writes into mDialog.
			DebugLog.d(TAG, "Missing app.", e);
			createDialog();
			postError();
		}

	}

	private void createDialog() {
		AlertDialog.Builder builder = AlertDialogHelper.create(this);
		// the display name is unknown when the app is missing
		String message = getResources().getString(R.string.app_update_body).replace("$1", mDisplayName == null ? "" : mDisplayName);
		// With cancel disabled, the Done button is the only way out, and it finishes the activity.
		builder.setTitle(R.string.app_update_title).setMessage(message)
		.setPositiveButton(R.string.lib_done_starting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		}).setCancelable(false);
		mDialog = builder.create();
		mDialog.show();
		final Button okButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// The button stays off until enableFinish runs, from either the success callback or
		// postError.
		okButton.setEnabled(false);
	}

	@Override
	public void activityResult(int requestCode, int resultCode, Intent intent){ }

	private void enableFinish() {
		Button okButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(true);
		AppDataModel appDataObj = AWContainerApp.mAppsListData.get(AWContainerApp.appConfig.getSingleAppName());
		// The flag is set on the error path as well, since postError also goes through
		// enableFinish.
		AWContainerApp.appConfig.setSingleAppDidUpdate(true);
	}

	private void postError() {
		mDialog.setMessage(getResources().getString(R.string.app_install_error));
		enableFinish();
	}


}
