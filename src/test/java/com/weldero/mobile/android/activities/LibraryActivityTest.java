/*
 * Exercises the library screen against a gateway supplied by GatewayRule, which also installs
 * apps, finds library rows by app name and performs pull-to-refresh. The first test covers
 * listing, icon download, refreshing after the server's app files change, and the fall back to
 * installed apps once the server stops. The other tests cover removing an app together with all
 * its local data, and the favourite star that adds a switcher tile which launches the app.
 * Assertions read app state from static AWContainerApp fields and wait on background work with
 * host.runUntil and a 30 second limit.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AWCacheController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.models.AppDataModel;

import io.realm.DynamicRealm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A1: the library lists the server's viewable apps with status and icons, refreshes on a pull, and falls back to the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the switcher tiles decode their icons from file URIs
public class LibraryActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void listsViewableAppsRefreshesAndShowsCacheOffline() throws Exception {
        // The server's app folder, so the test can compare the served icon and change an app's
        // properties on disk.
        File apps = rule.editableApps();
        LibraryActivity library = rule.installApp("hello");
        ListView list = (ListView) library.findViewById(R.id.library_list);
        assertEquals(2, list.getAdapter().getCount()); // hello and notes; the component is not listed
        assertEquals("Notes", ((TextView) rule.libraryRow(library, "notes").findViewById(R.id.lib_item_name)).getText());
        // notes is on the server but not installed, while installApp installed hello.
        assertEquals("installable", AWContainerApp.mAppsListData.get("notes").installStatus);
        assertEquals("installed", AWContainerApp.mAppsListData.get("hello").installStatus);
        File icon = AWContainerApp.mFileManager.getAppIconFile("notes");
        // The icon is fetched in the background, so the test waits for the file before comparing
        // it byte for byte with the served one.
        assertTrue(rule.host.runUntil(icon::isFile, 30000));
        assertArrayEquals(Files.readAllBytes(new File(apps, "notes/icon.png").toPath()), Files.readAllBytes(icon.toPath()));
        assertNotNull(((ImageView) rule.libraryRow(library, "notes").findViewById(R.id.lib_item_icon)).getDrawable());

        // the server offers another app: a pull asks again and lists it
        Files.write(Paths.get(apps.getPath(), "notes/app.properties"), "displayName=Notes 2\nversion=1.2.0\ntype=app\n".getBytes());
        // The changed app.properties is seen only after a new request, which shows up as the
        // display name Notes 2.
        rule.pullToRefresh(library);
        assertTrue(rule.host.runUntil(() -> "Notes 2".equals(AWContainerApp.mAppsListData.get("notes").displayName), 30000));

        // the server cannot be reached: the cached list, the installed apps, shows
        rule.gateway.stop();
        // With the server stopped the refresh fails, and the list drops to the one installed app,
        // hello.
        rule.pullToRefresh(library);
        assertTrue(rule.host.runUntil(() -> list.getAdapter().getCount() == 1, 30000));
        assertEquals("hello", ((AppDataModel) list.getAdapter().getItem(0)).name);
    }

    /**
     * Callback for the RealmController calls below: success does nothing, and any error fails the
     * test by throwing.
     */
    private static final RealmController.RealmQueryResult DONE = new RealmController.RealmQueryResult() {
        @Override public void success() {
        }
        @Override public void error(String error) {
            throw new AssertionError(error);
        }
    };

    /**
     * Counts the Note objects in the given controller's store, closing the DynamicRealm in finally
     * so it is closed even if the query throws.
     */
    private static int notes(RealmController realm) {
        DynamicRealm r = realm.startRealm(AWContainerApp.Application);
        try {
            return r.where("Note").findAll().size();
        } finally {
            realm.closeRealm(r);
        }
    }

    /** A3 */
    @Test
    public void removeAfterConfirmDeletesFilesDataNotificationsAndCache() throws Exception {
        LibraryActivity library = rule.installApp("hello");
        // Sends one notification for hello, then loads the list from the gateway directly so that
        // the count for hello reaches 1.
        rule.gateway.notify("alice", "hello", "Hi", "A note for hello");
        AWContainerApp.mNotificationsController.loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
            @Override public void onComplete() {
            }
            @Override public void onError() {
            }
        }); // as the poll timer does
        assertTrue(rule.host.runUntil(() -> AWContainerApp.mNotificationsData.getNotificationCountForApp("hello") == 1, 30000));
        // Seeds each kind of local data the removal must clear: a cache entry, and a Realm Note
        // type with one text field and one row.
        new AWCacheController("hello").setAllCacheData("{\"k\":1}");
        RealmController realm = new RealmController("hello");
        realm.createRealmObject("Note", DONE);
        realm.addField("Note", new JSONObject("{\"name\":\"text\",\"type\":\"STRING\"}"), DONE);
        realm.insert("Note", new JSONObject("{\"text\":\"x\"}"), DONE);
        // The Realm writes complete asynchronously, so the test waits until the row exists before
        // removing the app.
        assertTrue(rule.host.runUntil(() -> notes(realm) == 1, 30000));
        // Starring hello puts it in the launcher, so the launcher count of 0 after removal shows
        // the tile was taken away too.
        rule.libraryRow(library, "hello").findViewById(R.id.lib_item_fav).performClick();

        rule.libraryRow(library, "hello").findViewById(R.id.lib_item_command).performClick();
        // The command button asks for confirmation first, and the dialog text names the app.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.screenText(library).contains("Hello: "));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal turns hello back to installable and clears its content folder, notifications,
        // cache (down to an empty JSON object), Realm rows and launcher tile.
        assertTrue(rule.host.runUntil(() -> "installable".equals(AWContainerApp.mAppsListData.get("hello").installStatus), 30000));
        assertFalse(AWContainerApp.mFileManager.getAppContentsFolder("hello").exists());
        assertEquals(0, AWContainerApp.mNotificationsData.getNotificationCountForApp("hello"));
        assertEquals("{}", new AWCacheController("hello").getAllCacheData());
        assertEquals(0, notes(realm));
        assertEquals(0, AWContainerApp.mLauncher.getAppCount());
        // The gateway's audit log gets an UninstallApp entry for hello asynchronously, hence the
        // wait.
        assertTrue(rule.host.runUntil(() -> rule.gateway.auditLog().stream().anyMatch(
                e -> "UninstallApp".equals(e.get("eventType")) && "hello".equals(e.get("appName"))), 30000));
    }

    /** A4 */
    @Test
    public void starAddsTileToSwitcherAndTileLaunchesApp() throws Exception {
        LibraryActivity library = rule.installApp("hello");
        View star = rule.libraryRow(library, "hello").findViewById(R.id.lib_item_fav);
        // Starring puts hello in launcher slot 0 and marks it as a favourite in the app list data.
        star.performClick();
        assertEquals("hello", AWContainerApp.mLauncher.getAppName(0));
        assertTrue(AWContainerApp.mAppsListData.get("hello").isFavourite);

        // Switcher tiles are tagged with the app name, which is how the hello tile is found.
        ViewGroup switcher = (ViewGroup) library.findViewById(R.id.app_switcher);
        View tile = switcher.findViewWithTag("hello");
        assertEquals("Hello", ((TextView) tile.findViewById(R.id.app_tile_name)).getText());
        library.findViewById(R.id.rightButtonOne).performClick(); // the switcher opens
        // Gives the switcher time to open before its tile is tapped.
        rule.host.run(500);
        tile.performClick();
        // The tile launches hello in an AppViewActivity.
        assertTrue(rule.host.runUntil(AppViewActivity.class, 30000) instanceof AppViewActivity);
        assertEquals("hello", ((AppViewActivity) rule.host.current()).getAppName());
        rule.host.run(300);
        // In the app screen's own switcher, the hello tile's app_tile_run view is visible once the
        // app has been launched.
        assertEquals(View.VISIBLE, ((ViewGroup) rule.host.current().findViewById(R.id.app_switcher))
                .findViewWithTag("hello").findViewById(R.id.app_tile_run).getVisibility());
    }
}
