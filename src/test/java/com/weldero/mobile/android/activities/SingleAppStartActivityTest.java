/*
 * Drives the container in single-app mode through a Robolectric host and the stub gateway from
 * GatewayRule. Each test sets the single app's name, signs in, and then polls global state in
 * AWContainerApp with rule.host.runUntil and a time limit. That state covers the apps map, the
 * launcher and config flags. The first and third tests rewrite the server's app files through
 * rule.editableApps() and ask for the list again, so notes shows as updatable, and then start the
 * update from the side menu. The second test points the server at a local HTTP server that answers
 * every path with an HTML page.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A9: in single-app mode the start screen installs the app from the server and runs it; the side menu's update
 * installs a newer server version. (This build bundles no default app under assets/defaultApps.)
 */
@RunWith(RobolectricTestRunner.class)
public class SingleAppStartActivityTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own gateway, host
     * and sign-in helpers.
     */
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** Single-app mode with notes as the one app: the sign-in installs and runs it. */
    private AppViewActivity startNotes() throws Exception {
        // Mode and app name are set before the sign-in, so the start after it takes the single-app
        // path; the cast relies on signIn being told to reach AppViewActivity.
        AWContainerApp.appConfig.setInSingleAppMode(true);
        AWContainerApp.appConfig.setSingleAppName("notes");
        rule.gateway.set("offlineAccessPermitted", "false");
        return (AppViewActivity) rule.signIn("alice", "secret", AppViewActivity.class);
    }

    @Test
    public void installsAndRunsTheOneAppThenUpdatesIt() throws Exception {
        // The folder is taken before the sign-in, but it is only written after notes is installed,
        // so the first install uses the unchanged files.
        File apps = rule.editableApps();
        AppViewActivity app = startNotes();
        assertEquals("notes", app.getAppName());
        assertEquals("installed", AWContainerApp.mAppsListData.get("notes").installStatus);
        assertTrue(new File(AWContainerApp.mFileManager.getAppContentsFolder("notes"), "index.html").isFile());

        // a newer version on the server, seen when the list comes again
        Files.write(new File(apps, "notes/app.properties").toPath(), "displayName=Notes\nversion=1.3.0\ntype=app\n".getBytes());
        // Both version and page change: the version makes notes updatable, and the new page is
        // what the content check after the update compares against.
        Files.write(new File(apps, "notes/index.html").toPath(), "<html>Notes 1.3</html>".getBytes());
        // The list is requested again so the newer version is seen; the callback does nothing
        // because the status is polled instead.
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            @Override public void onLoaded() {
            }
            @Override public void onError() {
            }
        });
        // This waits up to 30 seconds for notes to move from installed to updatable.
        assertTrue(rule.host.runUntil(() -> "updatable".equals(AWContainerApp.mAppsListData.get("notes").installStatus), 30000));

        // The side menu's update item leads to SingleAppUpdateActivity, whose latest dialog's
        // positive button is then read.
        app.findViewById(R.id.side_nav_update).performClick();
        rule.host.runUntil(SingleAppUpdateActivity.class, 30000);
        Button done = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // The enabled button is the sign that the update is over; this allows 60 seconds before
        // the installed page is read.
        assertTrue(rule.host.runUntil(done::isEnabled, 60000));
        assertEquals("<html>Notes 1.3</html>", new String(Files.readAllBytes(Paths.get(
                AWContainerApp.mFileManager.getAppContentsFolderPath("notes"), "index.html"))));
        done.performClick();
        // This is an identity check: Done must return to the same AppViewActivity instance, not a
        // new one.
        assertTrue(rule.host.runUntil(AppViewActivity.class, 30000) == app);
        // back in the app, it reloads the updated page once
        assertTrue(rule.host.runUntil(() -> !AWContainerApp.appConfig.isSingleAppDidUpdate(), 30000));
        // Once the flow ends, the launcher must no longer list notes as updating.
        assertFalse(AWContainerApp.mLauncher.appIsUpdating("notes"));
    }

    /** The app is not on the server; Retry while the network answers with its own sign-in page offers Retry again. */
    @Test
    public void retryWhoseListFailsOffersRetryAgain() throws Exception {
        // reports is not among the server's apps, so the start screen ends up showing its retry
        // button.
        AWContainerApp.appConfig.setInSingleAppMode(true);
        AWContainerApp.appConfig.setSingleAppName("reports");
        rule.gateway.set("offlineAccessPermitted", "false");
        Activity start = rule.signIn("alice", "secret", SingleAppStartActivity.class);
        View retry = start.findViewById(R.id.startup_retry_button);
        assertTrue(rule.host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 10000));

        // Port 0 lets the system choose a free port; the handler answers every path with 200 and
        // an HTML page instead of a list.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            // Only the server address changes; the retry then meets the HTML page and must bring
            // the button back within 10 seconds.
            new ServerController().setServer("http://127.0.0.1:" + portal.getAddress().getPort());
            retry.performClick();
            assertTrue(rule.host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 10000));
        } finally {
            // The server is stopped even when an assertion fails, so its port does not outlive the
            // test.
            portal.stop(0);
        }
    }

    @Test
    public void updateWithWrongChecksumShowsErrorAndLeavesTheAppRunnable() throws Exception {
        File apps = rule.editableApps();
        AppViewActivity app = startNotes();
        Files.write(new File(apps, "notes/app.properties").toPath(), "displayName=Notes\nversion=1.3.0\ntype=app\n".getBytes());
        // No callback is passed here; the status is polled below.
        AWContainerApp.mAppListController.requestGatewayAppList(null);
        assertTrue(rule.host.runUntil(() -> "updatable".equals(AWContainerApp.mAppsListData.get("notes").installStatus), 30000));
        // the zip served no longer matches the checksum the list announced
        Files.write(new File(apps, "notes/index.html").toPath(), "<html>changed</html>".getBytes());

        app.findViewById(R.id.side_nav_update).performClick();
        rule.host.runUntil(SingleAppUpdateActivity.class, 30000);
        String error = app.getString(R.string.app_error_download_checksum);
        // The expected error text comes from the string resource and is searched in whichever
        // screen is current.
        assertTrue(rule.host.runUntil(() -> AppHost.screenText(rule.host.current()).contains(error), 30000));
        // A failed update must not leave notes marked as updating.
        assertFalse(AWContainerApp.mLauncher.appIsUpdating("notes"));
    }
}
