/*
 * Drives AWNotificationManager through the JsBridge of a running app. Notifications queued at the
 * gateway are fetched with Notify.poll, pushes are delivered with Notify.push, and the plugin's
 * answers are read back as JSON. The tests cover an app opened from a notification, push listening
 * and its acknowledgement to the gateway, Firebase topics, the open listener fed by the
 * notifications list, and client notifications scheduled as alarms.
 */
package com.weldero.mobile.android.plugins.awnotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.Notify;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppNotificationsActivity;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** P12: AWNotificationManager, called by a running app as its JS bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class AWNotificationManagerTest {
    private static final String NM = "AWNotificationManager";
    /**
     * getStatus returns the ordinal, so statuses are compared as ints.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void openingQueuedAndPushedNotificationsAndTopics() throws Exception {
        rule.installApp("hello");
        // The returned sequence number later keys the stored notification in mNotificationsData.
        long seq = rule.gateway.notify("alice", "hello", "Build done", "Job 7 finished");
        Notify.poll(rule.host);
        // opened from its notification, as the Activity list opens it
        AWContainerApp.mLauncher.launchApp(rule.host.current(), "hello", AWContainerApp.mNotificationsData.get(seq).toBundle(), null);
        rule.host.runUntil(AppViewActivity.class, 15000);
        AppViewActivity app = (AppViewActivity) rule.host.current();
        // The launch bypasses rule.launchApp, so the test waits for the page itself before making
        // the bridge.
        GatewayRule.pageLoaded(JsBridge.webView(app));
        JsBridge js = JsBridge.of(rule.host, app);

        // After a read with true, a call without arguments finds nothing: the opening notification
        // answers ERROR and the push queue is an empty array.
        JSONObject opening = new JSONObject(js.exec(NM, "getOpeningNotification", "[true]").getMessage());
        assertEquals("Build done", opening.getString("title"));
        assertEquals(Long.toString(seq), opening.getString("seqno"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), js.exec(NM, "getOpeningNotification", "[]").getStatus());
        JSONArray queued = new JSONArray(js.exec(NM, "getPushNotifications", "[true]").getMessage());
        assertEquals("Job 7 finished", queued.getJSONObject(0).getString("body"));
        assertEquals(0, new JSONArray(js.exec(NM, "getPushNotifications", "[]").getMessage()).length());

        String pushes = js.call(NM, "enablePushNotifications", "[true]");
        // The short run lets the enable finish before the push arrives.
        rule.host.run(200);
        // The arguments are key/value pairs of the push payload; the body is taken from summary
        // inside the aw_droid_notification JSON.
        Notify.push("aw_target_app", "hello", "seqNo", "20", "message", "m1",
                "aw_droid_notification", "{\"title\":\"Hi\",\"summary\":\"there\"}");
        JSONObject pushed = new JSONObject(js.await(pushes, 1, 15000).getMessage());
        assertEquals("m1", pushed.getString("message"));
        assertEquals("20", pushed.getString("seqno"));
        assertEquals("there", pushed.getString("body"));
        // The delivery is acknowledged to the gateway, which is polled for up to 15 seconds.
        assertTrue(rule.host.runUntil(() -> !rule.gateway.acknowledgements().isEmpty(), 15000));
        assertEquals(OK, js.exec(NM, "disablePushNotifications", "[]").getStatus());
        Notify.push("aw_target_app", "hello", "seqNo", "21", "message", "m2");
        rule.host.run(500);
        // After disable, m2 adds nothing, so the callback still holds only the first push.
        assertEquals(1, js.results(pushes).size());

        assertEquals(OK, js.exec(NM, "registerForTopic", "[\"news\"]").getStatus());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertEquals(OK, js.exec(NM, "unregisterFromTopic", "[\"news\"]").getStatus());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertEquals(OK, js.exec(NM, "removeNotification", "[\"" + seq + "\"]").getStatus());
        // removeNotification takes the sequence number as a string and drops its entry from
        // mNotificationsData.
        assertEquals(null, AWContainerApp.mNotificationsData.get(seq));
    }

    @Test
    public void pushesReachOnlyTheLatestEnableAndStopWhenTheAppCloses() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        String first = js.call(NM, "enablePushNotifications", "[]");
        // Only the latest enable hears the push, and the gateway gets a single acknowledgement, so
        // the first callback is not also answered.
        String latest = js.call(NM, "enablePushNotifications", "[]");
        rule.host.run(200);
        Notify.push("aw_target_app", "hello", "seqNo", "20", "message", "m1");
        assertEquals("m1", js.await(latest, 1, 15000).getStrMessage());
        rule.host.run(500);
        assertEquals(0, js.results(first).size());
        assertEquals(1, rule.gateway.acknowledgements().size());

        // Closing the app from the side menu stops delivery: m2 neither reaches latest nor is
        // acknowledged.
        app.findViewById(R.id.side_nav_app_close).performClick();
        rule.host.run(500);
        Notify.push("aw_target_app", "hello", "seqNo", "21", "message", "m2");
        rule.host.run(500);
        assertEquals(1, js.results(latest).size());
        assertEquals(1, rule.gateway.acknowledgements().size());
    }

    @Test
    public void openListenerAndClientNotifications() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        String opened = js.call(NM, "openListener", "[true]");
        rule.gateway.notify("alice", "hello", "Review", "Two comments");
        Notify.poll(rule.host);
        // a tap on the app's own list hands the event to the running app
        app.findViewById(R.id.side_nav_notifications).performClick();
        rule.host.runUntil(AppNotificationsActivity.class, 15000);
        android.widget.ListView rows = rule.host.current().findViewById(R.id.notifications_list_view);
        // A touch on the row's base view opens the notification; the event reaches the
        // openListener callback and the app comes back to the front.
        Notify.touch(rows.getChildAt(1).findViewById(R.id.notifications_row_base), 0);
        assertEquals("Review", new JSONObject(js.await(opened, 1, 15000).getMessage()).getString("title"));
        rule.host.run(300);
        assertTrue(rule.host.current() == app);

        // client-side notifications: [title, body, icon URL, seconds]; the title is the id
        assertEquals(OK, js.exec(NM, "createClientNotification", "[\"Stand-up\",\"in 5 minutes\",\"https://x/i.png\",\"60\"]").getStatus());
        assertEquals(OK, js.exec(NM, "createClientNotification", "[\"Lunch\",\"at noon\",\"https://x/i.png\",\"90\"]").getStatus());
        assertEquals(OK, js.exec(NM, "removeClientNotification", "[\"Lunch\"]").getStatus());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        // Removing Lunch leaves its alarm scheduled, yet firing both alarms shows only Stand-up,
        // so the removal takes effect when the alarm fires.
        assertEquals(2, alarms.getScheduledAlarms().size());
        rule.host.home();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        rule.host.run(300);
        NotificationManager tray = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(tray).size());
        Notification shown = shadowOf(tray).getAllNotifications().get(0);
        assertEquals("Stand-up", shadowOf(shown).getContentTitle());
        assertEquals("in 5 minutes", shadowOf(shown).getContentText());
        js.exec(NM, "createClientNotification", "[\"Tea\",\"at four\",\"https://x/i.png\",\"60\"]");
        // Only Tea's alarm is scheduled now, and removeAllClientNotifications cancels it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(OK, js.exec(NM, "removeAllClientNotifications", "[]").getStatus());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
