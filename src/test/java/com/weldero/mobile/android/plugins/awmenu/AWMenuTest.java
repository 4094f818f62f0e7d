/*
 * Checks AWMenu. push fills the side menu's command list with one view per entry, showMenu opens
 * the drawer, and tapping a command sends that entry's action to the receive callback. A second
 * push replaces the list, and the same receive callback keeps answering.
 */
package com.weldero.mobile.android.plugins.awmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P10: the app's commands in the side menu; a tapped command comes back to the receive callback; showMenu. */
@RunWith(RobolectricTestRunner.class)
public class AWMenuTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void commandsInTheSideMenuComeBackWhenTapped() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        js.exec("AWMenu", "push", "[[{\"title\":\"Refresh\",\"action\":\"refresh\"},{\"title\":\"Export\",\"action\":\"export\"}]]");
        ViewGroup commands = (ViewGroup) app.findViewById(R.id.side_nav_app_commands);
        assertEquals(2, commands.getChildCount());
        assertEquals("Export", ((TextView) commands.getChildAt(1)).getText().toString());

        String receive = js.call("AWMenu", "receive", "[]");
        js.call("AWMenu", "showMenu", "[]");
        // the drawer slides open as the screen draws its frames
        DrawerLayout drawer = app.mLayoutController.getDrawerView();
        View screen = app.getWindow().getDecorView();
        // Each poll draws the whole window into an off-screen bitmap the size of the decor view,
        // then asks whether the start drawer is open.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(rule.host.runUntil(() -> {
            screen.draw(new Canvas(frame));
            return drawer.isDrawerOpen(Gravity.START);
        }, 5000));

        // Index 1 is Export, so the message must be its action, export.
        commands.getChildAt(1).performClick();
        PluginResult tapped = js.await(receive, 1, 5000);
        assertEquals("export", tapped.getStrMessage());
        assertTrue(tapped.getKeepCallback());

        // a new push replaces the commands
        js.exec("AWMenu", "push", "[[{\"title\":\"Print\",\"action\":\"print\"}]]");
        assertEquals(1, commands.getChildCount());
        commands.getChildAt(0).performClick();
        // A count of 2 waits for the second result on the same id, which is still open because the
        // first was sent with keepCallback.
        assertEquals("print", js.await(receive, 2, 5000).getStrMessage());
    }
}
