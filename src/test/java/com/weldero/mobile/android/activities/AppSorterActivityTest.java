/*
 * Checks that the order set in the app sorter becomes the order of the switcher tiles, both at
 * once and after a restart and a fresh sign-in. Two apps are installed and marked favourite. The
 * sorter's drop listener is then called directly to move the first row below the second. The saved
 * order is read back from the tiles' tags, before and after the restart.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mobeta.android.dslv.DragSortListView;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A5: favourites reordered in the sorter are the switcher's tile order, also after a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the switcher tiles decode their icons from file URIs
public class AppSorterActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Returns each switcher child's tag in view order, which the test compares with app names.
     */
    private static List<Object> tiles(Activity screen) {
        ViewGroup switcher = (ViewGroup) screen.findViewById(R.id.app_switcher);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < switcher.getChildCount(); i++) {
            names.add(switcher.getChildAt(i).getTag());
        }
        return names;
    }

    @Test
    public void savedOrderIsTheTileOrderAfterRestart() throws Exception {
        rule.installApp("hello");
        LibraryActivity library = rule.installApp("notes");
        rule.libraryRow(library, "hello").findViewById(R.id.lib_item_fav).performClick();
        rule.libraryRow(library, "notes").findViewById(R.id.lib_item_fav).performClick();
        assertEquals(Arrays.asList("hello", "notes"), tiles(library));

        library.findViewById(R.id.rightButtonTwo).performClick();
        AppSorterActivity sorter = (AppSorterActivity) rule.host.runUntil(AppSorterActivity.class, 30000);
        DragSortListView list = (DragSortListView) sorter.findViewById(R.id.app_sorter_list);
        assertEquals(2, list.getAdapter().getCount());
        // the first row is dragged below the second and dropped, as the list reports a drop
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        // mDropListener is a private field, so it is read by reflection. Calling drop(0, 1) on it
        // reports a finished drag without any touch events.
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list)).drop(0, 1);
        sorter.findViewById(R.id.app_sorter_save).performClick();
        // Saving returns to the same library activity instance rather than a new one.
        assertEquals(library, rule.host.runUntil(LibraryActivity.class, 30000));
        assertEquals(Arrays.asList("notes", "hello"), tiles(library));

        rule.host.run(1000); // the order reaches the cache file
        AppHost later = rule.restart();
        later.launch();
        later.runUntil(LoginActivity.class, 30000);
        Activity login = later.run(300);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        Activity screen = later.runUntil(LibraryActivity.class, 30000);
        // The tiles can appear later than the library screen, so the wait is for both tiles before
        // their order is compared.
        later.runUntil(() -> tiles(screen).size() == 2, 30000);
        assertEquals(Arrays.asList("notes", "hello"), tiles(screen));
    }
}
