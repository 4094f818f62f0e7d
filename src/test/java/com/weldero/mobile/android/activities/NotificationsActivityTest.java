/*
 * Drives the notification flow end to end. Events are queued on the gateway for one user, and
 * Notify.poll pulls them into AWContainerApp.mNotificationsData and the notifications file. The
 * side-nav entry then opens NotificationsActivity, whose ExpandableListView is tapped and swiped
 * through Notify.touch. Both tests rely on GatewayRule for the installed app, the gateway and the
 * AppHost that runs the looper. They read results through AWContainerApp's static fields, so the
 * assertions see what the activities wrote. The second test feeds raw MotionEvents to check that a
 * row's left margin tracks the finger.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.Notify;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** N1: the poll keeps the installed apps' events; the Activity screen lists them per app, opens and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void polledEventsListedOpenedAndDeleted() throws Exception {
        Activity library = rule.installApp("hello");
        long first = rule.gateway.notify("alice", "hello", "Build done", "Job 7 finished");
        // "notes" is not installed, so this event is expected to be dropped, and the size of 2
        // below counts only the two "hello" events.
        rule.gateway.notify("alice", "notes", "Not installed", "dropped");
        long last = rule.gateway.notify("alice", "hello", "Review", "Two comments");
        Notify.poll(rule.host);
        assertEquals(2, AWContainerApp.mNotificationsData.size());
        assertTrue(AWContainerApp.mFileManager.getNotificationsFileContents().contains("Job 7 finished"));

        library.findViewById(R.id.side_nav_activity).performClick();
        Activity list = rule.host.runUntil(NotificationsActivity.class, 15000);
        // Expects the count 2 and the newest event, "Review", under the "Hello" header. The whole
        // screen text is passed as the failure message, so a mismatch shows what was on screen.
        assertTrue(AppHost.screenText(list), AppHost.screenText(list).contains("Welcome, Alice\n2\nHello\nReview"));
        ExpandableListView groups = list.findViewById(R.id.activity_list);
        // An offset of 0 acts as a tap and expands the first group. The list then holds the group
        // row plus its two child rows, which is the count of 3 checked below.
        Notify.touch(groups.getChildAt(0).findViewById(R.id.lib_item_base), 0);
        rule.host.run(300);
        assertEquals(3, groups.getChildCount());

        // swipe the newest to the left and delete it, then tap the other one
        Notify.touch(groups.getChildAt(1).findViewById(R.id.lib_item_base), 100);
        // Child 1 is the newest event, so clicking the view the swipe exposed removes seqNo last
        // from mNotificationsData and leaves the group row plus one child.
        groups.getChildAt(1).findViewById(R.id.activity_action).performClick();
        rule.host.run(300);
        assertEquals(null, AWContainerApp.mNotificationsData.get(last));
        assertEquals(2, groups.getChildCount());
        // After the delete, child 1 is the older event, first; tapping it opens the app with that
        // event's bundle.
        Notify.touch(groups.getChildAt(1).findViewById(R.id.lib_item_base), 0);
        Activity app = rule.host.runUntil(AppViewActivity.class, 15000);
        Bundle opened = app.getIntent().getBundleExtra("notify_bundle");
        assertEquals("hello", app.getIntent().getStringExtra("launch_app_name"));
        assertEquals(Long.toString(first), opened.getString("seqNo"));
        // Opening an event marks it read in the shared data.
        assertTrue(AWContainerApp.mNotificationsData.get(first).read);

        // back on the list, the app's group is swiped away
        app.finish();
        rule.host.runUntil(NotificationsActivity.class, 15000);
        // Group 0 is the "hello" header, and swiping and deleting it removes all of that app's
        // events, which leaves no groups.
        Notify.touch(groups.getChildAt(0).findViewById(R.id.lib_item_base), 100);
        groups.getChildAt(0).findViewById(R.id.activity_action).performClick();
        rule.host.run(300);
        assertEquals(0, AWContainerApp.mNotificationsData.size());
        assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void draggedRowFollowsTheFinger() throws Exception {
        Activity library = rule.installApp("hello");
        rule.gateway.notify("alice", "hello", "Build done", "Job 7 finished");
        Notify.poll(rule.host);
        library.findViewById(R.id.side_nav_activity).performClick();
        Activity list = rule.host.runUntil(NotificationsActivity.class, 15000);
        View row = ((ExpandableListView) list.findViewById(R.id.activity_list)).getChildAt(0).findViewById(R.id.lib_item_base);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x=200, then moves to 190, 180 and 170 at 10, 20 and 30 ms after
        // the down, so the left margin follows the 30-pixel drag to -30.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        for (int x = 190; x >= 170; x -= 10) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 - x, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        assertEquals(-30, ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).leftMargin);
    }
}

