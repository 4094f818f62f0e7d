/*
 * Feeds pushes to the app through Notify.push as alternating key and value strings, the way the
 * push service hands them to FCMService, and checks what each kind does. With the app sent home, a
 * push with an aw_droid_notification object shows a tray notification whose id is its seqNo and
 * stores the event in mNotificationsData; tapping the notification opens the target app. A
 * terminateSessionInitiated push ends the session, and a later tap still leads to the app once the
 * user signs in. Without home(), pushes go out as local broadcasts instead of tray entries. Wipe,
 * policy and token pushes are checked against what the gateway records.
 */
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
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.Notify;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** N3, N4: pushes delivered to FCMService as the push service delivers them, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void backgroundPushGoesToTrayAndOpensApp() throws Exception {
        rule.installApp("hello");
        rule.host.home();
        // seqNo 12 becomes both the tray notification id and the key 12L in mNotificationsData.
        Notify.push("aw_target_app", "hello", "seqNo", "12", "message", "job=7",
                "aw_droid_notification", "{\"title\":\"Build done\",\"summary\":\"Job 7 finished\"}");
        rule.host.run(1000);
        NotificationManager tray = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(tray).getNotification(12);
        assertEquals("Build done", shadowOf(shown).getContentTitle());
        assertEquals("Job 7 finished", shadowOf(shown).getContentText());
        // The notification channel is named after the target app.
        assertEquals("hello", shown.getChannelId());
        assertEquals("Build done", AWContainerApp.mNotificationsData.get(12L).title);
        // a title without a summary is shown too
        Notify.push("aw_target_app", "hello", "seqNo", "13", "aw_droid_notification", "{\"title\":\"Nightly\"}");
        rule.host.run(1000);
        assertEquals("Nightly", shadowOf(shadowOf(tray).getNotification(13)).getContentTitle());

        // The saved intent is the one the notification's PendingIntent would fire, so starting it
        // stands for a tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        rule.host.start(tap);
        Activity app = rule.host.runUntil(AppViewActivity.class, 15000);
        assertEquals("hello", ((AppViewActivity) app).getAppName());
        // The push's message field reaches the opened app, and opening the app marks event 12 as
        // read.
        assertEquals("job=7", ((AppViewActivity) app).getOpeningNotification().message);
        assertTrue(AWContainerApp.mNotificationsData.get(12L).read);
    }

    /** A terminate-session push logs off; then the tap goes to the start, and the app opens after the sign-in. */
    @Test
    public void terminateSessionThenTrayTapOpensAppAfterSignIn() throws Exception {
        rule.installApp("hello");
        rule.host.home();
        Notify.push("aw_target_app", "hello", "seqNo", "8", "aw_droid_notification", "{\"title\":\"Late\",\"summary\":\"news\"}");
        rule.host.run(1000);
        NotificationManager tray = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap intent is taken while the session still exists and is used only after the
        // log-off.
        Intent tap = shadowOf(shadowOf(tray).getNotification(8).contentIntent).getSavedIntent();
        Notify.push("terminateSessionInitiated", "true");
        // Passing null accepts any sign-in screen.
        Activity loggedOff = signInScreen(null);
        assertFalse(AWContainerApp.mSessionController.isSignedInOnline());
        // The gateway holds no session for this client any more.
        assertEquals(0, rule.gateway.sessions().size());
        rule.host.start(tap);
        // Passing the screen already shown makes the test wait for the new one that the tap brings
        // up.
        Activity login = signInScreen(loggedOff);
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        AppViewActivity app = (AppViewActivity) rule.host.runUntil(AppViewActivity.class, 30000);
        assertEquals("hello", app.getAppName());
        // After the sign-in the app opens carrying the notification that was held back.
        assertEquals("Late", app.getOpeningNotification().title);
    }

    /** Runs until a sign-in screen other than the given one is in front and ready. */
    private Activity signInScreen(Activity other) throws Exception {
        // Checking for the user id field waits until the screen's layout is in place, so the
        // caller's findViewById finds it.
        rule.host.runUntil(() -> rule.host.current() instanceof LoginActivity && rule.host.current() != other
                && rule.host.current().findViewById(R.id.login_userid) != null, 15000);
        return rule.host.current();
    }

    /**
     * Without a home() call, pushes for an installed app arrive as local broadcasts on
     * ACTION_NOTIFICATION_RECEIVED, and the tray stays empty.
     */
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
        Notify.push("aw_target_app", "hello", "seqNo", "3", "aw_droid_notification", "{\"title\":\"Hi\",\"summary\":\"there\"}");
        Notify.push("aw_target_app", "hello", "seqNo", "4", "message", "sync");
        // notes is not installed, so this push produces no broadcast; that is why only two are
        // received.
        Notify.push("aw_target_app", "notes", "seqNo", "5", "message", "not installed");
        rule.host.run(500);
        assertEquals(2, received.size());
        // A titled push carries its fields in a "notification" bundle, while a silent one carries
        // only a "message" extra.
        assertEquals("Hi", received.get(0).getBundleExtra("notification").getString("title"));
        assertEquals("sync", received.get(1).getStringExtra("message"));
        NotificationManager tray = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(tray).size());
    }

    @Test
    public void wipePushWipesAndConfirms() throws Exception {
        rule.installApp("hello");
        String clientId = AWContainerApp.mSessionController.getClientId();
        // orderWipe gives the fields the gateway would push for this client, and the test forwards
        // them unchanged.
        Map<String, String> order = rule.gateway.orderWipe(clientId);
        Notify.push("mdmActionType", order.get("mdmActionType"),
                "actionUrl", order.get("actionUrl"), "oneTimeToken", order.get("oneTimeToken"));
        // Waits until the gateway has a confirmation before checking that hello has been removed.
        rule.host.runUntil(() -> !rule.gateway.wipeConfirmations().isEmpty(), 15000);
        assertEquals(clientId, rule.gateway.wipeConfirmations().get(0).get("clientId"));
        assertFalse(AWContainerApp.isInstalled("hello"));
    }

    @Test
    public void policyPushUpdatesOfflineAccess() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        assertFalse(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
        // The alert flag is off, and the value must turn true within half a second of host time.
        Notify.push("offlineAccessPermitted", "true", "alertUserOnOfflineAccessUpdate", "false");
        rule.host.run(500);
        assertTrue(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
    }

    /** N4: a new token is kept and sent to the gateway in the client registration. */
    @Test
    public void newTokenRegisteredWithGateway() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        // Robolectric builds and creates the service, which is then handed a token as the push
        // service would.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-2");
        String clientId = AWContainerApp.mSessionController.getClientId();
        // Registration runs in the background, so the test waits until the gateway's client record
        // carries the token.
        rule.host.runUntil(() -> "token-2".equals(rule.gateway.clients().get(clientId).get("cloudPushKey")), 15000);
        assertEquals("token-2", rule.gateway.clients().get(clientId).get("cloudPushKey"));
        assertEquals("token-2", AWContainerApp.mPrefsController.getPrefString("GcmToken", ""));
    }
}
