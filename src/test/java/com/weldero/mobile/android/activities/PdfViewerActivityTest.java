/*
 * Exercises PdfViewerActivity in two ways. In one, a running app's JS bridge downloads a PDF from
 * the gateway and quicklook opens the viewer. In the other, the viewer is built directly by
 * viewer() with the path in the "document_filename" extra. shown() condenses the visible state
 * into one string, so each paging step is checked with a single equality. The other tests cover a
 * background round trip and a recreate, a .pdf file that holds text, and a .txt file, checking
 * whether the activity finishes and with which result.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * C4: the PDF viewer (opened by AWMobileFileSystem quicklook and AWFinder quickLook with the file's path) shows one
 * page at a time, at the page's size, and pages through the file.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Builds the controller without creating the activity; callers run setup() to take it through
     * create, start and resume.
     */
    private static ActivityController<PdfViewerActivity> viewer(String path) {
        return Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent(AppHost.app(), PdfViewerActivity.class).putExtra("document_filename", path));
    }

    /** The shown page's size and whether Previous and Next are enabled. */
    private static String shown(Activity viewer) {
        // Example: on the first page of plan.pdf this yields "595x842 false true", which is the
        // bitmap's width and height, then Previous disabled and Next enabled.
        Bitmap page = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.pdf_viewer_image)).getDrawable()).getBitmap();
        return page.getWidth() + "x" + page.getHeight() + " " + viewer.findViewById(R.id.pdf_viewer_previous).isEnabled()
                + " " + viewer.findViewById(R.id.pdf_viewer_next).isEnabled();
    }

    @Test
    public void pdfFromARunningAppPagesToItsLastPageAndCloses() throws Exception {
        rule.installApp("notes");
        AppViewActivity app = rule.launchApp("notes");
        JsBridge js = JsBridge.of(rule.host, app);
        // The download stores the gateway's plan.pdf as docs/plan.pdf for the app, and the
        // quicklook call opens it by that relative path.
        js.answer("AWMobileFileSystem", "download", "['" + rule.gateway.url() + "/files/plan.pdf','docs/plan.pdf',{},false]");
        assertEquals("File opened", js.answer("AWMobileFileSystem", "quicklook", "['docs/plan.pdf',false]"));
        Activity viewer = rule.host.runUntil(PdfViewerActivity.class, 10000);
        // Previous is off on the first page because there is no page before it.
        assertEquals("595x842 false true", shown(viewer));

        Button next = viewer.findViewById(R.id.pdf_viewer_next);
        next.performClick();
        assertEquals("842x595 true true", shown(viewer));
        next.performClick();
        // The third page is the last, so Next turns off. The sizes show each page is drawn at its
        // own size, including the wider second page.
        assertEquals("612x792 true false", shown(viewer));

        viewer.findViewById(R.id.pdf_viewer_close).performClick();
        // Closing reports RESULT_OK, and the host is back on the app that opened the viewer.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertSame(app, rule.host.run(500));
    }

    @Test
    public void rotationAndReturnFromTheBackgroundKeepThePage() {
        ActivityController<PdfViewerActivity> viewer = viewer(new File("stubs/gateway-data/files/plan.pdf").getAbsolutePath()).setup();
        viewer.get().findViewById(R.id.pdf_viewer_next).performClick();
        // A trip to the background and back keeps page two, and so does the recreate below, which
        // stands for a rotation.
        viewer.pause().stop().restart().resume();
        assertEquals("842x595 true true", shown(viewer.get()));
        viewer.recreate();
        assertEquals("842x595 true true", shown(viewer.get()));
    }

    @Test
    public void pdfThatCannotBeReadStaysOpenWithNoPageToTurn() throws Exception {
        // A temp file with a .pdf suffix but text content: the name passes, and only reading it
        // fails.
        File broken = File.createTempFile("notes", ".pdf");
        Files.copy(new File("stubs/gateway-data/files/notes.txt").toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Activity activity = viewer(broken.getAbsolutePath()).setup().get();
        // With no page loaded, Previous and Next must be harmless clicks that leave the activity
        // open.
        activity.findViewById(R.id.pdf_viewer_next).performClick();
        activity.findViewById(R.id.pdf_viewer_previous).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileThatIsNoPdfClosesTheViewer() {
        // Given a .txt path, the viewer finishes at once with RESULT_CANCELED.
        Activity activity = viewer(new File("stubs/gateway-data/files/notes.txt").getAbsolutePath()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
