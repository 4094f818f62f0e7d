package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * C3: document capture hands the capture SDK its licence and asks for a picture. The SDK stand-in refuses the
 * licence (no key is made), so the capture stops there: the user sees the licence error and cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentProjectActivityTest {
    private final AppHost host = new AppHost();

    @Before
    public void noProject() {
        AWContainerApp.mDocumentPageModels = null;
    }

    /** Starts capture with the extra AWScanner "scanDocument" gives it (result type 0: the PDF path). */
    private Activity capture() throws Exception {
        Activity project = host.start(new Intent(AppHost.app(), DocumentProjectActivity.class).putExtra("RESULT_TYPE", 0));
        host.run(500);
        return project;
    }

    @Test
    public void captureStopsAtTheLicenceRefusal() throws Exception {
        Activity project = capture();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("The licence was refused: this build has no capture engine.", shadowOf(error).getMessage().toString());
        assertNull(AWContainerApp.mDocumentPageModels);

        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        project.findViewById(R.id.document_toolbar_cancel).performClick();
        assertTrue(project.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(project).getResultCode());
    }

    @Test
    public void noCaptureWithoutTheStoragePermission() throws Exception {
        host.grantPermissions = false;
        Activity project = capture();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(project.isFinishing());
    }
}
