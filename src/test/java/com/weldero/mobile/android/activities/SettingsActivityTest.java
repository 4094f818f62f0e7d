/*
 * Checks SettingsActivity's rows in three states: opened from the login screen, opened from the
 * signed-in side menu, and with build flags in AWContainerApp.appConfig turned off. rows() reads
 * each row's display title from the list adapter, and tapRow() clicks a row by that title, so the
 * tests find rows by text, not position. The first test switches to a second StandInGateway and
 * expects the wipe, a new LoginActivity and RESULT_OK from settings. The second opens each row's
 * screen and returns, and the third expects only "App info".
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.models.SettingsRowModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gateway.StandInGateway;

/** E1: the settings rows depend on the sign-in state; each opens its screen; a saved new server returns OK. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    static List<String> rows(Activity settings) {
        ListView list = settings.findViewById(R.id.settings_list_view);
        List<String> titles = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows that are off screen are counted
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SettingsRowModel) list.getAdapter().getItem(i)).getDisplayTitle());
        }
        return titles;
    }

    static void tapRow(Activity settings, String title) {
        ListView list = settings.findViewById(R.id.settings_list_view);
        // The index is the title's position in the adapter. The click is given a freshly made row
        // view, so the list's item click listener runs as it would for a real tap.
        int row = rows(settings).indexOf(title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void loginScreenSettingsSaveNewServer() throws Exception {
        // A second gateway gives a distinct address to switch to; the finally block stops it
        // whatever the outcome.
        StandInGateway other = StandInGateway.start(Paths.get("stubs/gateway-data/gateway.properties"), 0);
        try {
            rule.saveServer();
            rule.host.launch();
            Activity login = rule.host.runUntil(LoginActivity.class, 30000);
            // run(300) lets the login screen settle, then returns it so its settings button can be
            // tapped.
            rule.host.run(300).findViewById(R.id.login_settings).performClick();
            Activity settings = rule.host.runUntil(SettingsActivity.class, 20000);
            assertEquals(Arrays.asList("Server", "Start page", "App info", "More settings"), rows(settings));
            // The Server row shows the current server address.
            assertTrue(AppHost.screenText(settings).contains(rule.gateway.url()));

            tapRow(settings, "Server");
            Activity server = rule.host.runUntil(ServerActivity.class, 20000);
            ((EditText) server.findViewById(R.id.server_edit_text)).setText(other.url());
            server.findViewById(R.id.server_save_button).performClick();
            rule.host.runUntil(WipeActivity.class, 20000);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Waits for a LoginActivity other than the first one, because the old one stays
            // current until it finishes.
            rule.host.runUntil(() -> rule.host.current() instanceof LoginActivity && rule.host.current() != login, 30000);
            assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(settings).getResultCode());
            assertTrue(login.isFinishing());
            assertEquals(other.url(), new ServerController().getServer());
        } finally {
            other.stop();
        }
    }

    @Test
    public void sideMenuSettingsRowsOpenTheirScreens() throws Exception {
        rule.signIn("alice", "secret", PinSetupActivity.class).findViewById(R.id.pin_setup_cancel_button).performClick();
        Activity library = rule.host.runUntil(LibraryActivity.class, 20000);
        library.findViewById(R.id.side_nav_settings).performClick();
        Activity settings = rule.host.runUntil(SettingsActivity.class, 20000);
        // Once signed in, an "Offline PIN" row appears between Server and Start page.
        assertEquals(Arrays.asList("Server", "Offline PIN", "Start page", "App info", "More settings"), rows(settings));
        // These are the screens for the first four rows; "More settings" is handled after the loop
        // because it shows a preference fragment.
        Class<?>[] screens = {ServerActivity.class, PinSetupActivity.class, StartPageActivity.class, AppInfoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tapRow(settings, rows(settings).get(i));
            Activity screen = rule.host.run(300);
            assertEquals(screens[i], screen.getClass());
            // Each screen is finished so that the next pass starts from settings again.
            screen.finish();
            assertEquals(settings, rule.host.run(300));
        }

        tapRow(settings, "More settings");
        Activity more = rule.host.runUntil(MoreSettingsActivity.class, 20000);
        ListView prefs = more.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // Taps the first preference in More settings; the check below then expects exactly one
        // DebugLog.d entry under the tag.
        prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
        more.onBackPressed();
        rule.host.runUntil(SettingsActivity.class, 20000);
        DebugLog.d("E1", "logged");
        assertEquals(1, ShadowLog.getLogsForTag("E1").size());
    }

    @Test
    public void buildSettingsHideTheirRows() throws Exception {
        // With gateway change off, single-app mode on and debug logs off, only "App info" is left.
        AWContainerApp.appConfig.setAllowGatewayChange(false);
        AWContainerApp.appConfig.setInSingleAppMode(true);
        AWContainerApp.appConfig.setAllowDebugLogs(false);
        Activity settings = rule.host.start(new android.content.Intent(AppHost.app(), SettingsActivity.class));
        assertEquals(Arrays.asList("App info"), rows(settings));
    }
}
