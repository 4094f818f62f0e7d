/*
 * Opens the notes app and asks it through AWPage for a modal page of its own. It then runs two
 * plugin calls through a JS bridge bound to the modal's Cordova web view, the first child of
 * webview_container. One call returns the app's data folder. The file chooser call shows that an
 * activity result delivered to the modal reaches its plugin, ending with the picked file in the
 * gateway's uploads.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.plugins.awfilechooser.AWFileChooserTest;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A7 with plugins: a modal page of an app hands activity results and permission answers on to its plugins. */
@RunWith(RobolectricTestRunner.class)
public class ModalAppWebviewResultsTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void pluginsAnswerFromAModal() throws Exception {
        rule.installApp("notes");
        rule.exec(rule.launchApp("notes"), "AWPage", "showModalAppWebView", "['index.html','Files']");
        ModalAppWebviewActivity modal = (ModalAppWebviewActivity) rule.host.runUntil(ModalAppWebviewActivity.class, 30000);
        // Binds the bridge to the modal's web view rather than the app's, so the plugins loaded in
        // the modal answer the calls.
        JsBridge js = JsBridge.of(rule.host, (SystemWebView) ((ViewGroup) modal.findViewById(R.id.webview_container)).getChildAt(0));

        // a permission the plugin asked for
        PluginResult folder = js.exec("AWSharedDocumentProvider", "containerForCurrentApp", "[]");
        assertEquals(AWContainerApp.mFileManager.getAppDataFolderPath("notes"), folder.getStrMessage());
        // an activity the plugin started
        PluginResult upload = AWFileChooserTest.chooseAndUpload(rule, js, modal, AWFileChooserTest.picked(modal));
        assertEquals(PluginResult.Status.OK.ordinal(), upload.getStatus());
        assertEquals("quarterly figures", new String(rule.gateway.uploads().get("picked/report.txt"), "UTF-8"));
    }
}
