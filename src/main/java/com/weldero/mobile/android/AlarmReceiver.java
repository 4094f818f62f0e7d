/*
 * Posts a system notification for an alarm broadcast, but only while the app is in the background
 * and the broadcast's id is in the list that getAlarmIds reads. That list is a JSON array of
 * strings in default shared preferences, under the package name plus ":alarms". onReceive reads
 * the id, title and subtitle extras and builds a tap action that relaunches the app. The list must
 * already hold the id when the broadcast arrives, or nothing is shown.
 */
package com.weldero.mobile.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The same id goes to setChannelId and to the NotificationChannel created below, so on Android
     * O and later the notification is posted to that channel.
     */
    private static final String CHANNEL_ID = "id";
    private static final String sTagAlarms = ":alarms";

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intent resumeApp;
        String id = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("subtitle");
        boolean inForeground = AWContainerApp.Application.isInForeground();
        PackageManager manager = context.getApplicationContext().getPackageManager();
        Intent launchIntent = manager.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        // A receiver context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // the activity. RESET_TASK_IF_NEEDED brings an existing app task forward in its launch
        // state.
        resumeApp = launchIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent activityIntent = PendingIntent.getActivity(context, 0, resumeApp, 0);
        List<String> ids = getAlarmIds(context);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // An id absent from the stored list gets no notification; this includes every id when the
        // list is empty or unreadable.
        boolean isSent = ids.contains(id);
        if (!inForeground && isSent) {
            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }
            Notification notification = builder.setContentTitle(title).setSmallIcon(R.drawable.app_notification).setColor(context.getResources().getColor(R.color.notification_icon_small)).setContentText(msg).setAutoCancel(true).setStyle(new Notification.BigTextStyle().bigText(msg)).setSound(sound).setContentIntent(activityIntent).build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "ClientNotificationDemo";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            // Because the notification id is always 0, each new alarm replaces the one still
            // showing instead of stacking.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Returns the ids in stored order, and a missing key parses as "[]" to an empty list. On a
     * parse error the trace is printed and only the ids read before it are returned.
     */
    private static List<String> getAlarmIds(Context context) {
        List<String> ids = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            JSONArray alarms = new JSONArray(prefs.getString(context.getPackageName() + sTagAlarms, "[]"));
            for (int i = 0; i < alarms.length(); i++) {
                ids.add(alarms.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }
}
