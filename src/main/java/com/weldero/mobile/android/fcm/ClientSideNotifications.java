package com.weldero.mobile.android.fcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.weldero.mobile.android.AlarmReceiver;
import com.weldero.mobile.android.activities.AWActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * Ids of scheduled notifications are kept as a JSON array string in the default shared
 * preferences, under the package name plus ":alarms".
 */
public class ClientSideNotifications extends AWActivity {
    // A tag to append to preference file, before saving list for the id's for the notifications.
    private static final String sTagAlarms = ":alarms";
    private Context mContext;

    /*
    * Constructor of the class.
    * Initializes context that passes to functions requiring context.
    *
    * Context, required each time, when performing actions with Alarm manager.
    * (https://developer.android.com/reference/android/app/AlarmManager).
    */
    public ClientSideNotifications(Context context) {
        this.mContext = context;
    }

    /*
    * Add client side notification to the notification tray
    * at the time specified in nSecondsToDisplay param.
    * Notification itself is represented by AlarmReceiver BroadcastReceiver
    * (https://developer.android.com/reference/android/content/BroadcastReceiver).
    * BroadcastReceiver extracts all required details to show the notification
    * from the intent and shows it by itself.
    */
    public void createClientSideNotification(String notificationId, String notificationTitle,
                                             String notificationMsg, int nSecondsToDisplay) {
        Intent intent = new Intent(this.mContext, AlarmReceiver.class);
        intent.putExtra("id", notificationId);
        intent.putExtra("title", notificationTitle);
        intent.putExtra("subtitle", notificationMsg);

        Calendar calendar = Calendar.getInstance();
        // A zero or negative value gives a time now or in the past, and AlarmManager fires such
        // alarms immediately.
        calendar.add(Calendar.SECOND, nSecondsToDisplay);
        addAlarm(mContext.getApplicationContext(), intent, notificationId, calendar);
    }

    /*
    * Remove the id of the client side notification,
    * passed as notificationId parameter,
    * from the saved list of notification ids.
    */
    public void removeClientSideNotification(String notificationId) {
        Intent intent = new Intent(this.mContext, AlarmReceiver.class);
        intent.putExtra("id", notificationId);
        // Passing false makes cancelAlarm drop the saved id.
        cancelAlarm(this.mContext, intent, notificationId, false);
    }

    /*
    * Cancels all pending client side notifications
    * added by this class and clears their saved ids.
    */
    public void removeAllClientSideNotifications() {
        Intent intent = new Intent(this.mContext, AlarmReceiver.class);

        cancelAllAlarms(this.mContext, intent);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent rawData) {

    }

    // Schedules the alarm and saves its id
    public void addAlarm(Context context, Intent intent, String id, Calendar notificationTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Extras do not count when matching PendingIntents, so the id's hash is the request code:
        // each id has its own alarm, and a new call with the same id replaces it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 23, setExactAndAllowWhileIdle also fires in Doze. From API 19, set is inexact,
        // so setExact is needed. Below that, set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), pendingIntent);
        }
        // The id is saved only after the alarm is scheduled.
        saveAlarmId(context, id);
    }

    // Removes the id of a specific alarm from the saved list
    public static void cancelAlarm(Context context, Intent intent, String id, Boolean cancelAll) {
        if (!cancelAll) {
            removeAlarmId(context, id);
        }
    }

    //Cancels all alarms
    public static void cancelAllAlarms(Context context, Intent intent) {
        // With no saved ids, nothing is cancelled, but the saved list is still cleared.
        List<String> ids = getAlarmIds(context);
        for (String id : ids) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        removeAllAlarmIds(context);
    }

    public static boolean hasAlarm(Context context, Intent intent, String id) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests
        // whether a matching one exists.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static void saveAlarmId(Context context, String id) {
        List<String> ids = getAlarmIds(context);
        // Duplicate ids are stored once.
        if (ids.contains(id)){
            return;
        }
        ids.add(id);
        saveIdsInPreferences(context,ids);
    }

    private static void removeAlarmId(Context context, String id) {
        List<String> ids = getAlarmIds(context);
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).equals(id)) {
                ids.remove(i);
            }
        }
        saveIdsInPreferences(context,ids);
    }

    private static void removeAllAlarmIds(Context context) {
        List<String> ids = getAlarmIds(context);
        ids.clear();
        saveIdsInPreferences(context,ids);
    }

    /**
     * Never returns null. A missing preference defaults to "[]", and a parse error yields whatever
     * was read before it failed.
     */
    private static List<String> getAlarmIds(Context context) {
        List<String> ids = new ArrayList<>();
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            JSONArray a = new JSONArray(sp.getString(context.getPackageName() + sTagAlarms, "[]"));
            for (int i = 0; i < a.length(); i++) {
                String id = a.getString(i);
                ids.add(id);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return ids;
    }

    private static void saveIdsInPreferences(Context context, List<String> ids){
        JSONArray entries = new JSONArray();
        for (String id : ids) {
            entries.put(id);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getPackageName() + sTagAlarms, entries.toString());
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so the
        // next getAlarmIds already sees it.
        editor.apply();
    }

}
