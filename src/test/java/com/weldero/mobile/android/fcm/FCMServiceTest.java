package com.weldero.mobile.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.StartupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** N3, N4: pushes delivered to FCMService as the push service delivers them, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void backgroundPushGoesToTrayAndOpensApp() throws Exception {
        rule.installApp("hello");
        rule.host.home();
        push("aw_target_app", "hello", "seqNo", "12", "message", "job=7",
                "aw_droid_notification", "{\"title\":\"Build done\",\"summary\":\"Job 7 finished\"}");
        rule.host.run(1000);
        NotificationManager tray = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(tray).getNotification(12);
        assertEquals("Build done", shadowOf(shown).getContentTitle());
        assertEquals("Job 7 finished", shadowOf(shown).getContentText());
        assertEquals("hello", shown.getChannelId());
        assertEquals("Build done", AWContainerApp.mNotificationsData.get(12L).title);

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        rule.host.start(tap);
        Activity app = rule.host.runUntil(AppViewActivity.class, 15000);
        assertEquals("hello", ((AppViewActivity) app).getAppName());
        assertEquals("job=7", ((AppViewActivity) app).getOpeningNotification().message);
        assertTrue(AWContainerApp.mNotificationsData.get(12L).read);
    }

    @Test
    public void foregroundAndSilentPushesReachRunningApp() throws Exception {
        rule.installApp("hello");
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(FCMNotificationController.ACTION_NOTIFICATION_RECEIVED));
        push("aw_target_app", "hello", "seqNo", "3", "aw_droid_notification", "{\"title\":\"Hi\",\"summary\":\"there\"}");
        push("aw_target_app", "hello", "seqNo", "4", "message", "sync");
        push("aw_target_app", "notes", "seqNo", "5", "message", "not installed");
        rule.host.run(500);
        assertEquals(2, received.size());
        assertEquals("Hi", received.get(0).getBundleExtra("notification").getString("title"));
        assertEquals("sync", received.get(1).getStringExtra("message"));
        NotificationManager tray = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(tray).size());
    }

    @Test
    public void terminateSessionPushLogsOff() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        assertEquals(1, rule.gateway.sessions().size());
        push("terminateSessionInitiated", "true");
        Activity start = rule.host.runUntil(StartupActivity.class, 15000);
        assertTrue(String.valueOf(start), start instanceof StartupActivity);
        assertEquals(0, rule.gateway.sessions().size());
        assertFalse(AWContainerApp.mSessionController.isSignedInOnline());
    }

    @Test
    public void wipePushWipesAndConfirms() throws Exception {
        rule.installApp("hello");
        String clientId = AWContainerApp.mSessionController.getClientId();
        Map<String, String> order = rule.gateway.orderWipe(clientId);
        push("mdmActionType", order.get("mdmActionType"),
                "actionUrl", order.get("actionUrl"), "oneTimeToken", order.get("oneTimeToken"));
        long end = System.currentTimeMillis() + 15000;
        while (rule.gateway.wipeConfirmations().isEmpty() && System.currentTimeMillis() < end) {
            rule.host.run(200);
        }
        assertEquals(clientId, rule.gateway.wipeConfirmations().get(0).get("clientId"));
        assertFalse(AWContainerApp.isInstalled("hello"));
    }

    @Test
    public void policyPushUpdatesOfflineAccess() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        assertFalse(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
        push("offlineAccessPermitted", "true", "alertUserOnOfflineAccessUpdate", "false");
        rule.host.run(500);
        assertTrue(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
    }

    /** N4: a new token is kept and sent to the gateway in the client registration. */
    @Test
    public void newTokenRegisteredWithGateway() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-2");
        String clientId = AWContainerApp.mSessionController.getClientId();
        long end = System.currentTimeMillis() + 15000;
        while (!"token-2".equals(rule.gateway.clients().get(clientId).get("cloudPushKey")) && System.currentTimeMillis() < end) {
            rule.host.run(200);
        }
        assertEquals("token-2", rule.gateway.clients().get(clientId).get("cloudPushKey"));
        assertEquals("token-2", AWContainerApp.mPrefsController.getPrefString("GcmToken", ""));
    }
}
