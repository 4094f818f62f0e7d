/*
 * Covers install and update started from a library row against the stub gateway from GatewayRule.
 * The audit helpers search the gateway's audit log for an entry that matches both event type and
 * app name, and they wait for it when asked. The tests cover a plain install plus the added web
 * assets, and an update after the server version rises. They also cover a checksum mismatch caused
 * by changing the served content after the list, and an archive cut short between download and
 * extraction. That archive is held back with AppHost.holdNextTask so the file can be changed
 * first.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** A2: install and update from the library row: download, checksum check, extraction with the www assets, audit. */
@RunWith(RobolectricTestRunner.class)
public class AppInstallControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * This waits up to 30 seconds and then looks once more. If no entry ever came it returns null,
     * so a following get throws NullPointerException rather than failing an assertion.
     */
    private Map<String, Object> audit(String event, String app) throws Exception {
        rule.host.runUntil(() -> find(event, app) != null, 30000);
        return find(event, app);
    }

    /**
     * A linear scan returns the first match; calling equals on the arguments keeps an entry
     * without those fields from throwing.
     */
    private Map<String, Object> find(String event, String app) {
        for (Map<String, Object> entry : rule.gateway.auditLog()) {
            if (event.equals(entry.get("eventType")) && app.equals(entry.get("appName"))) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void installsAppWithWebAssets() throws Exception {
        rule.installApp("hello");
        File webapp = new File(AWContainerApp.mFileManager.getAppContentsFolderPath("hello"));
        // The suffix fixes where contents go: files/appworks/applications/apps/<name>/webapp.
        assertTrue(webapp.getPath().endsWith("files/appworks/applications/apps/hello/webapp"));
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/gateway-data/apps/hello/index.html"))),
                new String(Files.readAllBytes(new File(webapp, "index.html").toPath())));
        // Besides the app's own page, each container script must be present with non-zero length,
        // and the plugins folder must be non-empty.
        for (String asset : new String[] {"appworks.js", "appworks.min.js", "cordova.js", "cordova_plugins.js"}) {
            assertTrue(asset, new File(webapp, asset).length() > 0);
        }
        assertTrue(new File(webapp, "plugins").list().length > 0);
        assertEquals("1.0.0", audit("InstallApp", "hello").get("version"));
    }

    @Test
    public void newerServerVersionIsUpdatableAndUpdates() throws Exception {
        File apps = rule.editableApps();
        LibraryActivity library = rule.installApp("hello");
        Files.write(new File(apps, "hello/app.properties").toPath(), "displayName=Hello\nversion=1.1.0\ntype=app\n".getBytes());
        Files.write(new File(apps, "hello/index.html").toPath(), "<html><body>Hello again</body></html>".getBytes());
        // The list is fetched again, so server version 1.1.0 against the installed 1.0.0 must mark
        // hello updatable.
        rule.pullToRefresh(library);
        assertEquals("updatable", AWContainerApp.mAppsListData.get("hello").installStatus);

        // On an updatable row the command button starts the update.
        rule.libraryRow(library, "hello").findViewById(R.id.lib_item_command).performClick();
        rule.host.runUntil(() -> "installed".equals(AWContainerApp.mAppsListData.get("hello").installStatus), 60000);
        assertEquals("<html><body>Hello again</body></html>", new String(Files.readAllBytes(Paths.get(
                AWContainerApp.mFileManager.getAppContentsFolderPath("hello"), "index.html"))));
        // The upgrade audit details carry the name and both versions, as in hello(1.0.0 - 1.1.0).
        assertTrue(String.valueOf(audit("UpgradeApp", "hello").get("details")).contains("hello(1.0.0 - 1.1.0)"));
    }

    @Test
    public void checksumMismatchShowsErrorAndInstallsNothing() throws Exception {
        File apps = rule.editableApps();
        rule.gateway.set("offlineAccessPermitted", "false");
        LibraryActivity library = (LibraryActivity) rule.signIn("alice", "secret", LibraryActivity.class);
        // The row is fetched once before the page changes, so the list has been shown before the
        // served content differs.
        rule.libraryRow(library, "hello");
        // the zip served no longer matches the checksum the list announced
        Files.write(new File(apps, "hello/index.html").toPath(), "<html>changed</html>".getBytes());
        rule.libraryRow(library, "hello").findViewById(R.id.lib_item_command).performClick();

        // Any dialog marks the end of the attempt; its text is then searched for the checksum
        // error.
        rule.host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
        assertTrue(AppHost.screenText(library).contains(library.getString(R.string.app_error_download_checksum)));
        // Nothing is extracted, the row stays installable and not in progress, and find checks
        // without waiting that no InstallApp audit was logged.
        assertFalse(new File(AWContainerApp.mFileManager.getAppContentsFolderPath("hello"), "index.html").exists());
        assertEquals("installable", AWContainerApp.mAppsListData.get("hello").installStatus);
        assertFalse(AWContainerApp.mAppsListData.get("hello").installInProgress);
        assertEquals(null, find("InstallApp", "hello"));
    }

    @Test
    public void truncatedArchiveFailsTheInstall() throws Exception {
        rule.gateway.set("offlineAccessPermitted", "false");
        LibraryActivity library = (LibraryActivity) rule.signIn("alice", "secret", LibraryActivity.class);
        // The component greeter-lib is waited for first, so the next installTheApp task to be held
        // is hello's.
        rule.host.runUntil(() -> "installed".equals(AWContainerApp.mComponentsListData.get("greeter-lib").installStatus), 30000);
        Runnable[] extraction = AppHost.holdNextTask("com.weldero.mobile.android.appControllers.AppInstallController.installTheApp");
        rule.libraryRow(library, "hello").findViewById(R.id.lib_item_command).performClick();
        // The slot is filled once the download has finished and extraction is queued, so the
        // archive is on disk but not yet unpacked.
        rule.host.runUntil(() -> extraction[0] != null, 30000);
        // the downloaded archive is cut short before it is extracted
        try (RandomAccessFile zip = new RandomAccessFile(AWContainerApp.mFileManager.getAppDownloadFile("hello"), "rw")) {
            // Only the first 60 bytes of the archive are kept, so it can no longer be extracted
            // whole.
            zip.setLength(60);
        }
        // The held extraction is run on the AsyncTask pool only after the archive has been cut
        // short.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(extraction[0]);
        rule.host.runUntil(() -> !AWContainerApp.mAppsListData.get("hello").installInProgress, 30000);
        // A further 500 ms lets any late status change land before the checks.
        rule.host.run(500);
        assertEquals("installable", AWContainerApp.mAppsListData.get("hello").installStatus);
        assertEquals(null, find("InstallApp", "hello"));
    }
}
