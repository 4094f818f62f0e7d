package com.weldero.mobile.android.plugins.awscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.DocumentProjectActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * C3 from a running app: AWScanner "scanDocument" opens document capture, which stops at the capture SDK's licence
 * refusal (no key is made); the user sees the error, cancels, and the app gets the error answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AWScannerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void scanDocumentStopsAtTheLicenceAndAnswersTheError() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);

        String id = js.call("AWScanner", "scanDocument", "[1]");
        Activity capture = rule.host.runUntil(DocumentProjectActivity.class, 10000);
        rule.host.run(500);
        assertTrue(AppHost.screenText(capture).contains("The licence was refused"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        capture.findViewById(R.id.document_toolbar_cancel).performClick();

        PluginResult answer = js.await(id, 1, 20000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("Unable to scan document", answer.getStrMessage());
        assertTrue(rule.host.current() == app);
    }
}
