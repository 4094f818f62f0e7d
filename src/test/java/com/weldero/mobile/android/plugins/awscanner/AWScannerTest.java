package com.weldero.mobile.android.plugins.awscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.DocumentPageActivityTest;
import com.weldero.mobile.android.activities.DocumentProjectActivity;
import com.weldero.mobile.android.models.DocumentPageModel;

import org.apache.cordova.PluginResult;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * C3 from a running app: AWScanner "scanDocument" opens document capture, which stops at the capture SDK's licence
 * refusal (no key is made); the user sees the error, cancels, and the app gets the error answer. Behind the licence,
 * Complete hands the app the path of the project's PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class AWScannerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppViewActivity app;
    private JsBridge js;
    private String id;

    /** A running app asks for a scan of the given result type; capture opens and the user dismisses the licence error. */
    private Activity scanDocument(int resultType) throws Exception {
        rule.installApp("hello");
        app = rule.launchApp("hello");
        js = JsBridge.of(rule.host, app);

        id = js.call("AWScanner", "scanDocument", "[" + resultType + "]");
        Activity capture = rule.host.runUntil(DocumentProjectActivity.class, 10000);
        rule.host.run(500);
        assertTrue(AppHost.screenText(capture).contains("The licence was refused"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return capture;
    }

    @Test
    public void scanDocumentStopsAtTheLicenceAndAnswersTheError() throws Exception {
        scanDocument(1).findViewById(R.id.document_toolbar_cancel).performClick();

        PluginResult answer = js.await(id, 1, 20000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("Unable to scan document", answer.getStrMessage());
        assertTrue(rule.host.current() == app);
    }

    @Test
    public void completeBehindTheLicenceHandsTheAppThePdfPath() throws Exception {
        Activity capture = scanDocument(0);
        // the pages as the licensed SDK hands them over: one A4, one A5 turned 90 degrees
        AWContainerApp.mDocumentPageModels.add(new DocumentPageModel(DocumentPageActivityTest.pageImage(folder, "p1.png"), 0,
                DocumentPageModel.PAPER_SIZE_A4));
        AWContainerApp.mDocumentPageModels.add(new DocumentPageModel(DocumentPageActivityTest.pageImage(folder, "p2.png"), 90,
                DocumentPageModel.PAPER_SIZE_A5));
        capture.findViewById(R.id.document_toolbar_complete).performClick();

        PluginResult answer = js.await(id, 1, 20000);
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        // the PDF stays in the app's own storage
        assertEquals(new File(app.getFilesDir(), "scanned.pdf"), new File(answer.getStrMessage()));
        try (PDDocument pdf = Loader.loadPDF(new File(answer.getStrMessage()))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDRectangle first = pdf.getPage(0).getMediaBox();
            PDRectangle second = pdf.getPage(1).getMediaBox();
            assertEquals("1224x1584 1584x1224", (int) first.getWidth() + "x" + (int) first.getHeight() + " "
                    + (int) second.getWidth() + "x" + (int) second.getHeight());
        }
        assertSame(app, rule.host.run(500));
    }
}
