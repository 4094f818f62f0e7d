package com.weldero.mobile.android.plugins.awshareddocprovider;

import static org.junit.Assert.assertEquals;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P19: a running app gets its shared document folder once the person grants storage access. */
@RunWith(RobolectricTestRunner.class)
public class AWSharedDocumentProviderTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void appGetsItsDocumentFolderAfterThePermission() throws Exception {
        rule.installApp("notes");
        JsBridge js = JsBridge.of(rule.host, rule.launchApp("notes"));
        rule.host.grantPermissions = false;
        PluginResult denied = js.exec("AWSharedDocumentProvider", "containerForCurrentApp", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal() + " 20", denied.getStatus() + " " + denied.getMessage());

        rule.host.grantPermissions = true;
        PluginResult folder = js.exec("AWSharedDocumentProvider", "containerForCurrentApp", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), folder.getStatus());
        assertEquals(AWContainerApp.Application.getFilesDir() + "/appworks/app_data/notes", folder.getStrMessage());
    }
}
