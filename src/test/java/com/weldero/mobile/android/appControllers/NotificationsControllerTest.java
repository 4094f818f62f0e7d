package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.Notify;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The poll's rules: only events since the last seqNo are asked for; events without a title are not kept. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void pollAsksSinceTheLastSeqNo() throws Exception {
        rule.installApp("hello");
        long first = rule.gateway.notify("alice", "hello", "First", "one");
        long untitled = rule.gateway.notify("alice", "hello", "", "no title");
        Notify.poll(rule.host);
        assertEquals(1, AWContainerApp.mNotificationsData.size());
        assertEquals(untitled, AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0));

        // deleted here, the first event does not come back with the next poll, a newer one does
        AWContainerApp.mNotificationsController.deleteEvent(first, false);
        long next = rule.gateway.notify("alice", "hello", "Next", "two");
        Notify.poll(rule.host);
        assertEquals(1, AWContainerApp.mNotificationsData.size());
        assertTrue(AWContainerApp.mNotificationsData.containsKey(next));
        assertEquals(next, AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0));
    }
}
