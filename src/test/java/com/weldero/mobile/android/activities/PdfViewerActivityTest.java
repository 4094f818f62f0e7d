package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * C4: the PDF viewer (opened by AWMobileFileSystem quicklook and AWFinder quickLook with the file's path). The
 * screen opens, then stops at the platform PDF renderer, which does not run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {
    private static ActivityController<PdfViewerActivity> viewer(String path) {
        return Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent(AppHost.app(), PdfViewerActivity.class).putExtra("document_filename", path));
    }

    @Test
    public void viewerOpensAndStopsAtTheRenderer() {
        ActivityController<PdfViewerActivity> viewer = viewer(new File("stubs/gateway-data/files/sample.pdf").getAbsolutePath()).create();
        assertEquals("Close", ((Button) viewer.get().findViewById(R.id.pdf_viewer_close)).getText().toString());
        Throwable stop = assertThrows(Throwable.class, viewer::start);
        assertTrue(Log.getStackTraceString(stop), Log.getStackTraceString(stop).contains("at android.graphics.pdf.PdfRenderer.<init>"));
    }

    @Test
    public void fileThatIsNoPdfClosesTheViewer() {
        Activity activity = viewer(new File("stubs/gateway-data/files/notes.txt").getAbsolutePath()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
