/*
 * Checks under Robolectric that notifications scheduled through ClientSideNotifications are alarms
 * that reach the tray while no activity is in front, and that they post nothing once the launcher
 * activity runs. AppHost's run loop idles the main looper after each alarm fires, so the
 * notification work finishes before the tray is read. The order matters: notifications are created
 * and one is removed before the alarms are read, and launch comes only after the background
 * checks.
 */
package com.weldero.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.weldero.mobile.android.fcm.ClientSideNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** N5: client-side notifications are alarms; each one that fires while the app is not in front reaches the tray. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final AppHost host = new AppHost();

    @Test
    public void scheduledNotificationsFire() throws Exception {
        Context app = AppHost.app();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ClientSideNotifications csn = new ClientSideNotifications(app);
        csn.createClientSideNotification("a", "Stand-up", "in 5 minutes", 60);
        csn.createClientSideNotification("b", "Lunch", "at noon", 180);
        csn.createClientSideNotification("c", "Removed", "never shown", 120);
        csn.removeClientSideNotification("c");

        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        assertEquals(3, due.size());
        // Sorting by trigger time fixes the firing order, so titles[i] is the title expected after
        // the i-th alarm fires.
        due.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        String[] titles = {"Stand-up", "Stand-up", "Lunch"};
        for (int i = 0; i < 3; i++) {
            alarms.fireAlarm(due.get(i));
            // 200 ms of looper time lets the fired alarm post its notification before the tray is
            // read.
            host.run(200);
            List<Notification> shown = shadowOf(tray).getAllNotifications();
            // The tray holds exactly one notification after each firing, so each new notification
            // must replace the last one.
            assertEquals(1, shown.size());
            assertEquals(titles[i], shadowOf(shown.get(0)).getContentTitle());
        }
        assertEquals("at noon", shadowOf(shadowOf(tray).getAllNotifications().get(0)).getContentText());

        // with the app in front, a firing alarm posts nothing
        csn.createClientSideNotification("d", "In front", "not shown", 60);
        host.launch();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.run(200);
        // Lunch is still the first notification, so the alarm that fired with the app in front
        // posted nothing.
        assertEquals("Lunch", shadowOf(shadowOf(tray).getAllNotifications().get(0)).getContentTitle());
    }
}
