/*
 * Checks that picking a row on the settings' start page screen changes the base screen class the
 * app reports and leaves an audit entry. After sign-in the library is the base and row 0 is
 * selected. A click on row 1 must move the selection, switch the base to NotificationsActivity and
 * log a SettingUpdate.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.StartPageRowModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A10: the start page chosen in the settings is the base screen the app opens next. */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void chosenStartPageIsTheBaseScreen() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        LibraryActivity library = (LibraryActivity) rule.signIn("alice", "secret", LibraryActivity.class);
        assertEquals(LibraryActivity.class, AppHost.app().getBaseActivityClass());
        StartPageActivity startPage = (StartPageActivity) AppInfoActivityTest.openSetting(rule, library, "Start page");
        ListView list = (ListView) startPage.findViewById(R.id.startpage_list_view);
        // Row 0 is selected at first, matching the library being the base screen.
        assertTrue(((StartPageRowModel) list.getAdapter().getItem(0)).isSelected());

        // performItemClick needs a row view, so one is built from the adapter for position 1; the
        // id passed is also 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertFalse(((StartPageRowModel) list.getAdapter().getItem(0)).isSelected());
        assertTrue(((StartPageRowModel) list.getAdapter().getItem(1)).isSelected());
        assertEquals(NotificationsActivity.class, AppHost.app().getBaseActivityClass());
        // The audit entry is polled for up to 30 seconds: a SettingUpdate whose details mention
        // activity.
        assertTrue(rule.host.runUntil(() -> rule.gateway.auditLog().stream().anyMatch(
                e -> "SettingUpdate".equals(e.get("eventType")) && String.valueOf(e.get("details")).contains("activity")), 30000));
    }
}
