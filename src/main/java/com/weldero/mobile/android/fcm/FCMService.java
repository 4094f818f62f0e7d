/*
 * Receives Firebase messages and token refreshes, and hands all the work to a new
 * FCMNotificationController on each call. Each message becomes a bundle with a sequence number and
 * a type. Terminate-session, policy and wipe messages are handled at once, and processing ends
 * there. Other messages need a target app that is installed. Silent ones are broadcast locally
 * only when signed in online. Full ones are broadcast when online and in the foreground; otherwise
 * they are recorded in the notification list and posted to the tray.
 */
package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.models.NotificationDataModel;

//Service with entry point for remote notifications
public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        FCMNotificationController controller = new FCMNotificationController(this);

        // Check if message contains a data payload.
        Bundle awNotification = controller.buildAWNotification(remoteMessage.getData());
        // The sequence number is both the pending intent's request code and the tray notification
        // id, so a later message with the same number replaces the earlier one. Messages that
        // carry no number all get 0.
        int seqNo = controller.getSeqNoFromNotification(awNotification);
        FCMNotificationController.NotificationType type = controller.calculateNotificationType(awNotification);

        if(type.equals(FCMNotificationController.NotificationType.terminateSession))
        {
           controller.processTerminateSessionNotification();
           return;
        }
        else if (type.equals(FCMNotificationController.NotificationType.mdmPolicy) )
        {
            controller.processMdmPolicyNotification(awNotification);
            return;
        }
        else if (type.equals(FCMNotificationController.NotificationType.wipe))
        {
            controller.processWipeNotification(awNotification);
            return;
        }

        //Not processed specific notifications.

        boolean isOnline = AWContainerApp.mSessionController.isSignedInOnline();
        boolean isForeground = AWContainerApp.Application.isInForeground();

        String targetApp = awNotification.getString(FCMNotificationController.NOTIFICATION_TARGET);

        // A null target counts as not installed, so such messages stop here.
        boolean skipApp = (targetApp != null ? !AWContainerApp.isInstalled(targetApp) : true);

        if(skipApp){
            return;
        }

        // A silent message that arrives while offline falls through every later branch and is
        // dropped.
        if(type.equals(FCMNotificationController.NotificationType.silent) && isOnline){
            controller.processSilentNotification(awNotification);
            return;
        }

        if(type.equals(FCMNotificationController.NotificationType.full)){
            if(isOnline && isForeground)
            {
                controller.processForegroundNotification(awNotification);
                return;
            }

            final NotificationDataModel notifyEvent = new NotificationDataModel(awNotification);
            final NotificationsController nc = NotificationsController.getInstance();
            // Recording and posting wait for the list to load; if loading fails, the message is
            // neither stored nor shown.
            nc.loadNotificationList(new NotificationsController.NotificationsLoadedCallback() {
                @Override
                public void onComplete() {


                    nc.addEvent(notifyEvent, false);
                    Notification notification = controller.buildNotification(awNotification, seqNo);
                    controller.postNotification(notification, seqNo);
                }


                @Override
                public void onError() {

                }
            });
        }

        // Not handled notification. Be safe. Do nothing :-)


    }


    @Override
    public void onNewToken(String token) {
        FCMNotificationController controller = new FCMNotificationController(this);
        controller.processNewToken(token);
    }


}
