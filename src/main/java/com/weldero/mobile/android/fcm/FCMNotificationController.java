package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.OpenFromNotification;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.WipeController;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//Controller to handle incoming notifications from FCM and handle them accordingly.
public class FCMNotificationController {
    /**
     * Action of the local broadcasts sent for silent and foreground notifications. Receivers must
     * register through LocalBroadcastManager to get them.
     */
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.weldero.mobile.android.notification.received";
    private Context mContext;

    //Notification keys
    public static final String DATA_MDM_ACTION_TYPE = "mdmActionType";
    public static final String DATA_WIPE = "wipe";

    private static final String TAG = "FCMNotificationController";
    public static final String DATA_OFFLINE_ACCESS_PERMITTED = "offlineAccessPermitted";
    public static final String TERMINATE_SESSION_INITIATED = "terminateSessionInitiated";
    public static final String ANDROID_NOTIFICATION = "aw_droid_notification";
    public static final String FCM_NOTIFICATION = "notification";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_BODY = "body";
    public static final String NOTIFICATION_SUMMARY = "summary";
    public static final String PRIMARY_CHANNEL = "default";
    public static final String NOTIFICATION_TARGET = "aw_target_app";
    public static final String NOTIFICATION_CHANNEL_NAME = "Appworks Notification";
    public static final String NOTIFICATION_SEQ_NO = "seqNo";


    public FCMNotificationController(Context context)
    {
        mContext = context;
    }

    //Type of incoming notification
    enum  NotificationType{
        silent,
        mdmPolicy,
        wipe,
        full,
        terminateSession
    }

    /**
    * Method to process incoming token
    */
    void  processNewToken(String token){
        Log.d(TAG, "Refreshed token");

        AWContainerApp.Application.receiveGCMToken(token);
    }


    //********************************************************* Build AW notification *************************************************************************
    /**
     * Method converts data from notification to form easier for Appworks to manage.
     * More specifically moves notification part of notification to notification bundle.
     */
    Bundle buildAWNotification(Map<String, String> data) {
        Bundle awNotificationBundle = new Bundle();

        // An empty payload gives an empty bundle, which calculateNotificationType treats as
        // silent.
        if (data.size() > 0) {
            // Check if message contains a data payload.

            for(Map.Entry<String, String> pair : data.entrySet()){
                // The aw_droid_notification JSON string becomes a nested bundle under
                // "notification". Every other entry is copied as a plain string.
                if(pair.getKey().equals(ANDROID_NOTIFICATION))
                {
                    //We got notification object.
                    Bundle bundle = extractNotificationBlock(pair.getValue());
                    awNotificationBundle.putBundle(FCM_NOTIFICATION, bundle);

                }
                else {
                    awNotificationBundle.putString(pair.getKey(), pair.getValue());
                }
            }
        }
        return awNotificationBundle;
    }



    /**
     * Reads "title" and "summary" and stores the summary under "body". A missing key is left out
     * of the bundle; the other one is still kept.
     */
    private Bundle extractNotificationBlock(String json)
    {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String title = jsonObject.optString(NOTIFICATION_TITLE, null);
            String body = jsonObject.optString(NOTIFICATION_SUMMARY, null);

            if(title != null){
                bundle.putString(NOTIFICATION_TITLE, title);
            }

            if(body != null){
                bundle.putString(NOTIFICATION_BODY, body);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Error getting notification from data.");
        }
        return bundle;
    }

    //********************************************************* Calculate notification type *************************************************************************

    /**
     * Method checks data from message and determines the type of notification.
     * @return Value of NotificationType enum
     */
    NotificationType calculateNotificationType(Bundle awNotification)
    {
        // The check order sets priority: terminate session, then wipe, then policy. A message
        // carrying several of these keys gets only the first. The terminate key counts by presence
        // alone, and wipe needs mdmActionType to be exactly "wipe".
        if(awNotification.containsKey(TERMINATE_SESSION_INITIATED))
        {
            return NotificationType.terminateSession;
        }
        else if(awNotification.containsKey(DATA_MDM_ACTION_TYPE) && DATA_WIPE.equals(awNotification.getString(DATA_MDM_ACTION_TYPE)))
        {
            return NotificationType.wipe;
        }
        else if(awNotification.containsKey(DATA_OFFLINE_ACCESS_PERMITTED))
        {
            return NotificationType.mdmPolicy;
        }
        if(awNotification.containsKey(FCM_NOTIFICATION))
        {
            Bundle notification = awNotification.getBundle(FCM_NOTIFICATION);
            // A notification block with neither title nor body is treated as silent.
            if(!notification.containsKey(NOTIFICATION_TITLE) && !notification.containsKey(NOTIFICATION_BODY))
            {
                return NotificationType.silent;
            }
            else{
                return NotificationType.full;
            }

        }
        else
            return NotificationType.silent;
    }

    /**
     * Get sequence number to allow override of previous notifications with current one if needed.
     * @param awNotification Notification bundle
     * @return Sequence number, or 0 if the notification has none
     */
    int getSeqNoFromNotification(Bundle awNotification)
    {
       // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal: "16" and "0x10" both
       // give 16, and "010" gives 8. Non-numeric text throws NumberFormatException, which is not
       // caught here.
       int seqNo = 0;
      if(awNotification.getString(NOTIFICATION_SEQ_NO) != null)
      {
        seqNo= Integer.decode(awNotification.getString(NOTIFICATION_SEQ_NO));
      }
        return seqNo;
    }

    //********************************************************* Process notifications *************************************************************************

    /**
     * Process terminate-session notification.
     */
    void processTerminateSessionNotification()
    {
        //Do logoff .
        AWContainerApp.mSessionController.doLogoff();
        // Logoff runs before the redirect.
        redirectLogin();
    }

    private void redirectLogin() {
        Intent intent = new Intent(AWContainerApp.Application.currentActivity, StartupActivity.class);
        // Clearing the task removes the signed-in screens from the back stack. This requires
        // currentActivity to be non-null.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AWContainerApp.Application.currentActivity.startActivity(intent);
    }

    /**
     * Process MDM policy update notification.
     * @param awNotification Notification which is MDM policy
     */
    void processMdmPolicyNotification(Bundle awNotification){
        AWContainerApp.mMdmPolicyController.savePolicyUpdates(awNotification);
    }

    /**
     * Process Wipe notification
     * @param awNotification Notification event which have data type for wipe and wipe action
     */
    void processWipeNotification(Bundle awNotification) {
        // Marks the wipe as admin-initiated before handing the bundle to WipeController. The
        // instance is not kept.
        awNotification.putString("wipeType", "admin");
        awNotification.putString("wipeTrigger", "admin");
        new WipeController(awNotification, null);
    }

    /**
     * Silent notification with no visible side effects to user.
     * Broadcasts the notification locally.
     * @param awNotification Notification bundle
     */
    void processSilentNotification(Bundle awNotification)
    {
        Intent messageIntent = new Intent();
        messageIntent.putExtras(awNotification);
        messageIntent.setAction(ACTION_NOTIFICATION_RECEIVED);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);

    }

    /**
     * Process notification on foreground by broadcasting it locally.
     * @param awNotification Notification bundle
     */
    void processForegroundNotification(Bundle awNotification)
    {
        Intent messageIntent = new Intent();
        messageIntent.putExtras(awNotification);
        messageIntent.setAction(ACTION_NOTIFICATION_RECEIVED);

        // Unlike processSilentNotification, this uses the application context.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(messageIntent);

    }


    /**
     * Build notification object with all the data we need and return it.
     * @param notification Notification bundle
     * @param seqNo sequence number we get from message. Used to match incoming messages and override old if we need it.
     * @return Built notification
     */
    //********************************************************* Post notification *************************************************************************

    Notification buildNotification(Bundle notification, int seqNo)
    {
        Intent intent = new Intent(mContext, OpenFromNotification.class);

        String targetApp = notification.getString(NOTIFICATION_TARGET);
	
	   intent.putExtra("launch_app_name", targetApp);
        intent.putExtra("notify_bundle", notification);

        // Using seqNo as the request code gives each sequence number its own PendingIntent.
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, seqNo /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher);

        // The target app id serves as channel id and group, so one app's notifications group
        // together. postNotification creates the channel under this id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, targetApp)
                .setSmallIcon(R.drawable.appeventicon)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setExtras(notification)
                .setGroup(targetApp);

        // The "notification" key is FCM_NOTIFICATION, the nested block built by
        // buildAWNotification.
        if(notification.containsKey("notification"))
        {
            Bundle notify = notification.getBundle("notification");
            if(notify != null){
                if(notify.containsKey(NOTIFICATION_TITLE)){
                    notificationBuilder.setContentTitle(notify.getString(NOTIFICATION_TITLE));
                }
                if(notify.containsKey(NOTIFICATION_BODY)){
                    notificationBuilder.setContentText(notify.getString(NOTIFICATION_BODY));
                }
            }
        }

        // This replaces the extras set above, so the posted notification carries no payload. The
        // payload reaches OpenFromNotification only through the intent.
        notificationBuilder.setExtras(new Bundle());

        return notificationBuilder.build();
    }

    /**
     * Method set notification to the system
     * @param notification Notification to post
     * @param seqNo ID of the notification
     */
    void postNotification(Notification notification, int seqNo)
    {

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null)

        {
            //Create channel for notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not make a second one; only its
                // name and description are updated.
                NotificationChannel channel = new NotificationChannel(notification.getChannelId(), "Channel for " + notification.getChannelId(), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Notifying with an id that is already shown replaces that notification. Messages
            // without seqNo all use 0 and so replace one another.
            notificationManager.notify(seqNo /* ID of notification */, notification);
        }
    }

    public void registerForTopic(String topic)
    {
        // Subscription completes asynchronously, and its result is not observed.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public void unregisterFromTopic(String topic)
    {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

}
