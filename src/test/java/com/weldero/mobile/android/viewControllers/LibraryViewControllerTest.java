package com.weldero.mobile.android.viewControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.models.AppDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library rows: a row the list recycles for another app acts on that app only. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void recycledRowActsOnItsNewApp() throws Exception {
        LibraryActivity library = rule.installApp("hello");
        ListView list = (ListView) library.findViewById(R.id.library_list);
        View row = rule.libraryRow(library, "hello");
        int notes = ((AppDataModel) list.getAdapter().getItem(0)).name.equals("notes") ? 0 : 1;

        // the list hands the installed app's row to the not installed app
        assertTrue(row == list.getAdapter().getView(notes, row, list));
        assertEquals("notes", row.getTag());
        row.performClick();
        rule.host.run(1000);
        assertTrue(rule.host.current() instanceof LibraryActivity);

        // bound to the installed app again, a tap runs it
        list.getAdapter().getView(1 - notes, row, list);
        row.performClick();
        assertTrue(rule.host.runUntil(AppViewActivity.class, 30000) instanceof AppViewActivity);
        assertEquals("hello", ((AppViewActivity) rule.host.current()).getAppName());
    }
}
