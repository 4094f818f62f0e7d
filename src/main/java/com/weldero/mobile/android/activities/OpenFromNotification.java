/*
 * Relays a tap on a notification. onCreate reads the target app name and the notification bundle
 * from the intent, launches the app directly when the session is valid, and otherwise starts
 * StartupActivity with both extras passed on under the same keys. It finishes on both paths, so it
 * never stays on screen.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.NotificationDataModel;

public class OpenFromNotification extends AWActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("OpenFromNotification", "new intent");
        Intent launchIntent = getIntent();

        /*
         * Check and see if we have a ready session, if we don't launch the login activity,
         * passing along the app to launch and the notification bundle.
         */

        String launchApp = launchIntent.getStringExtra("launch_app_name");
        Bundle launchBundle = launchIntent.getBundleExtra("notify_bundle");

        if (AWContainerApp.mSessionController.isSessionValid()) {
            DebugLog.d("OpenFromNotification", "Target: " + launchApp);
            launchRequestedApp(launchApp, launchBundle);
        } else {
            Intent loginView = new Intent(this, StartupActivity.class);
            loginView.putExtra("launch_app_name", launchApp);
            loginView.putExtra("notify_bundle", launchBundle);
            this.startActivity(loginView);
        }
        // Finishes on both paths.
        finish();
    }

    public void launchRequestedApp(String launchApp, Bundle launchBundle) {
        // A null app name does nothing, so the notification is neither recorded nor launched.
        // Otherwise the bundle becomes a NotificationDataModel marked read, which is added as an
        // event, has its seqNo recorded, and the app is launched with the bundle.
        if (launchApp != null) {
            NotificationDataModel notification_data = new NotificationDataModel(launchBundle);
            notification_data.read = true;
            AWContainerApp.mNotificationsController.addEvent(notification_data, true);
            AWContainerApp.mNotificationsController.addGCMSeqNoToList(notification_data.seqNo);
            AWContainerApp.mLauncher.launchApp(this, launchApp, launchBundle, null);
        }
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // no op required
    }

    @Override
    public void finish() {
        super.finish();
    }
}
