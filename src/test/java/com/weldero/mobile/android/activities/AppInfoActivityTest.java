/*
 * Drives the app info screen end to end: one app is installed, Settings is opened through the side
 * menu, and the info list is checked row by row before its last row is clicked to open the privacy
 * page. The helper openSetting is package-visible and static so other tests can reach a settings
 * row the same way. It takes the rule and the current screen and returns whichever activity is
 * current after the click.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.AppInfoRowModel;
import com.weldero.mobile.android.models.SettingsRowModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A10: app info lists the container and the installed apps with their versions, and opens the privacy link. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** Opens Settings from the side menu and taps the row with the given title. */
    static Activity openSetting(GatewayRule rule, Activity screen, String title) throws Exception {
        screen.findViewById(R.id.side_nav_settings).performClick();
        ListView list = (ListView) rule.host.runUntil(SettingsActivity.class, 30000).findViewById(R.id.settings_list_view);
        // Every row whose display title matches is clicked, not just the first. With no match
        // nothing is clicked, and the returned activity is still the Settings screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((SettingsRowModel) list.getAdapter().getItem(i)).getDisplayTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The host runs on for 500 so that the activity started by the click is current before it
        // is read.
        rule.host.run(500);
        return rule.host.current();
    }

    @Test
    public void listsInstalledAppsWithVersionsAndOpensPrivacyLink() throws Exception {
        LibraryActivity library = rule.installApp("notes");
        AppInfoActivity info = (AppInfoActivity) openSetting(rule, library, "App info");
        ListView list = (ListView) info.findViewById(R.id.settings_app_info_list_view);
        assertEquals(3, list.getAdapter().getCount()); // the container, notes (hello is not installed), the link
        AppInfoRowModel container = (AppInfoRowModel) list.getAdapter().getItem(0);
        assertEquals("Weldero 21.4.0", container.getAppDisplayName() + " " + container.getAppVersion());
        AppInfoRowModel notes = (AppInfoRowModel) list.getAdapter().getItem(1);
        assertEquals("Notes 1.2.0", notes.getAppDisplayName() + " " + notes.getAppVersion());

        // Position 2 is the link row, third after the container and notes. Clicking it must start
        // the web view activity with the policy URL and title as extras.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ModalExternalWebviewActivity privacy = (ModalExternalWebviewActivity) rule.host.runUntil(ModalExternalWebviewActivity.class, 30000);
        assertEquals(info.getString(R.string.general_build_properties_privacy_policy_url), privacy.getIntent().getStringExtra("url"));
        assertTrue(privacy.getIntent().getStringExtra("title").equals(info.getString(R.string.settings_privacy_policy)));
    }
}
