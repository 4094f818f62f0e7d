package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.AppDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A1: the library lists the server's viewable apps with status and icons, refreshes on a pull, and falls back to the cache. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void listsViewableAppsRefreshesAndShowsCacheOffline() throws Exception {
        File apps = rule.editableApps();
        LibraryActivity library = rule.installApp("hello");
        ListView list = (ListView) library.findViewById(R.id.library_list);
        assertEquals(2, list.getAdapter().getCount()); // hello and notes; the component is not listed
        assertEquals("Notes", ((TextView) rule.libraryRow(library, "notes").findViewById(R.id.lib_item_name)).getText());
        assertEquals("installable", AWContainerApp.mAppsListData.get("notes").installStatus);
        assertEquals("installed", AWContainerApp.mAppsListData.get("hello").installStatus);
        File icon = AWContainerApp.mFileManager.getAppIconFile("notes");
        assertTrue(rule.host.runUntil(icon::isFile, 30000));
        assertArrayEquals(Files.readAllBytes(new File(apps, "notes/icon.png").toPath()), Files.readAllBytes(icon.toPath()));
        assertNotNull(((ImageView) rule.libraryRow(library, "notes").findViewById(R.id.lib_item_icon)).getDrawable());

        // the server offers another app: a pull asks again and lists it
        Files.write(Paths.get(apps.getPath(), "notes/app.properties"), "displayName=Notes 2\nversion=1.2.0\ntype=app\n".getBytes());
        rule.pullToRefresh(library);
        assertTrue(rule.host.runUntil(() -> "Notes 2".equals(AWContainerApp.mAppsListData.get("notes").displayName), 30000));

        // the server cannot be reached: the cached list, the installed apps, shows
        rule.gateway.stop();
        rule.pullToRefresh(library);
        assertTrue(rule.host.runUntil(() -> list.getAdapter().getCount() == 1, 30000));
        assertEquals("hello", ((AppDataModel) list.getAdapter().getItem(0)).name);
    }
}
