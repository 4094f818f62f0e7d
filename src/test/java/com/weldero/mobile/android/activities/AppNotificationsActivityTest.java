/*
 * Exercises the per-app notifications list in two ways. In the first, events are sent through the
 * gateway, polled and then shown after the app is launched. In the second, events with chosen ages
 * are put straight into the shared store AWContainerApp.mNotificationsData before the list
 * activity is started. Both tests read the list through the rows helper, which turns each adapter
 * row into a section title or an event title. Both delete rows by first touching a row's base view
 * and then clicking its delete control, and they check the result in the shared store.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.Notify;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsRowModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** N2: a running app's own list of events, in sections, read, acknowledged and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationsActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void appListShowsAcknowledgesAndDeletes() throws Exception {
        rule.installApp("hello");
        long first = rule.gateway.notify("alice", "hello", "One", "first event");
        // The short run between the two notifications makes the second one newer, so the list can
        // show Two above One.
        rule.host.run(100);
        long second = rule.gateway.notify("alice", "hello", "Two", "second event");
        Notify.poll(rule.host);
        AppViewActivity app = rule.launchApp("hello");
        app.findViewById(R.id.side_nav_notifications).performClick();
        Activity list = rule.host.runUntil(AppNotificationsActivity.class, 15000);
        assertEquals("New,Two,One,", rows(list));
        // Opening the list acknowledges the events to the gateway. The wait ends once any
        // acknowledgement has arrived, and by then both events must be marked read.
        assertTrue(rule.host.runUntil(() -> !rule.gateway.acknowledgements().isEmpty(), 15000));
        assertEquals("hello", rule.gateway.acknowledgements().get(0).get("appName"));
        assertTrue(AWContainerApp.mNotificationsData.get(first).read && AWContainerApp.mNotificationsData.get(second).read);

        ListView rows = list.findViewById(R.id.notifications_list_view);
        // Child 1 is Two's row, below the New header at child 0. It is touched before its delete
        // control is clicked.
        Notify.touch(rows.getChildAt(1).findViewById(R.id.notifications_row_base), 100);
        rows.getChildAt(1).findViewById(R.id.notifications_row_delete).performClick();
        rule.host.run(300);
        assertEquals(null, AWContainerApp.mNotificationsData.get(second));
        list.findViewById(R.id.notifications_clear_all_button).performClick();
        rule.host.run(300);
        // Clear all empties both the store's events for hello and the list's adapter.
        assertEquals(0, AWContainerApp.mNotificationsData.getNotificationCountForApp("hello"));
        assertEquals(0, rows.getAdapter().getCount());
    }

    /** The rows of the list: section titles and event titles. */
    private static String rows(Activity list) {
        ListView rows = list.findViewById(R.id.notifications_list_view);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            NotificationsRowModel row = (NotificationsRowModel) rows.getAdapter().getItem(i);
            // A row without a data model is a section header, so its section text is shown instead
            // of an event title.
            shown.append(row.getNotificationDataModel() == null ? row.getSectionDisplay() : row.getNotificationDataModel().title).append(',');
        }
        return shown.toString();
    }

    /** Read events go by their age in whole days; unread ones are NEW; a header's delete takes its section. */
    @Test
    public void sectionsByAge() throws Exception {
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        // Ages are in days. Only the last event, aged 2, is unread because read is i < 8, so it
        // goes under New rather than into an age section.
        int[] ages = {0, 1, 3, 10, 17, 24, 40, 90, 2};
        for (int i = 0; i < ages.length; i++) {
            NotificationDataModel event = new NotificationDataModel();
            event.seqNo = (long) i + 1;
            event.target = "hello";
            event.title = "age " + ages[i];
            // Subtracting i gives each event a distinct creation time, even where two ages are
            // equal.
            event.created = now - ages[i] * day - i;
            event.read = i < 8;
            AWContainerApp.mNotificationsData.put(event.seqNo, event);
        }
        Activity list = new AppHost().start(new Intent(AppHost.app(), AppNotificationsActivity.class)
                .putExtra(AppNotificationsActivity.kAppName, "hello"));
        ListView rows = list.findViewById(R.id.notifications_list_view);
        assertEquals("New,age 2,Today,age 0,Yesterday,age 1,This week,age 3,Last week,age 10,Two weeks ago,age 17,"
                + "Three weeks ago,age 24,Last month,age 40,Older,age 90,", rows(list));
        // Child 0 is the New header, and its delete takes its whole section. Here that section
        // holds only event 9, so 8 of the 9 events remain.
        Notify.touch(rows.getChildAt(0).findViewById(R.id.notifications_row_base), 100);
        rows.getChildAt(0).findViewById(R.id.notifications_row_delete).performClick();
        assertEquals(8, AWContainerApp.mNotificationsData.size());
        assertEquals(null, AWContainerApp.mNotificationsData.get(9L));
    }
}
