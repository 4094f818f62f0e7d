/*
 * Drives the page editor over a two-page list held in the static
 * AWContainerApp.mDocumentPageModels, which the @Before method rebuilds so edits and deletions
 * from one test do not leak into the next. Each test starts the editor through AppHost with an
 * "index" extra naming the page and clicks its buttons. It then checks the static list, the
 * activity result code, or the project screen that opened the editor. Page images are real PNG
 * files written into a JUnit temporary folder, so every model points at a file that exists.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.DocumentPageModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * C3, the steps behind the capture that a test reaches without the licence: the page editor on a project's page
 * list (rotate, resize, save, delete, complete), opened from the project screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPageActivityTest {
    /**
     * Gives each test a fresh directory, so pageImage can create p1.png and p2.png again for every
     * test without a name clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    /**
     * Kept so that tests can use assertSame to show that a page the editor did not touch is still
     * the very same object in the list.
     */
    private DocumentPageModel first;
    private DocumentPageModel second;

    /** A captured page image on disk. */
    public static File pageImage(TemporaryFolder folder, String name) throws Exception {
        File file = folder.newFile(name);
        // A 306 by 396 pixel image gives a portrait page that the editor can load and show.
        ImageIO.write(new BufferedImage(306, 396, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Before
    public void projectOfTwoPages() throws Exception {
        // Both pages start at angle 0 and A4, so rotation and the A4/A5 resize toggle show up as
        // changes from these values.
        first = new DocumentPageModel(pageImage(folder, "p1.png"), 0, DocumentPageModel.PAPER_SIZE_A4);
        second = new DocumentPageModel(pageImage(folder, "p2.png"), 0, DocumentPageModel.PAPER_SIZE_A4);
        // A new list replaces whatever the previous test left in the static field.
        AWContainerApp.mDocumentPageModels = new ArrayList<>();
        AWContainerApp.mDocumentPageModels.add(first);
        AWContainerApp.mDocumentPageModels.add(second);
    }

    /**
     * The index counts from 0, while the editor shows it counted from 1: index 1 shows the page
     * number "2".
     */
    private Activity edit(int index) throws Exception {
        return host.start(new Intent(AppHost.app(), DocumentPageActivity.class).putExtra("index", index));
    }

    @Test
    public void rotateAndResizeApplyOnSave() throws Exception {
        Activity editor = edit(1);
        assertEquals("2", ((TextView) editor.findViewById(R.id.document_edit_page_number)).getText().toString());
        editor.findViewById(R.id.document_edit_rotate).performClick();
        editor.findViewById(R.id.document_edit_resize).performClick();
        // One rotate click turns the preview by 90 degrees straight away, before anything is
        // saved.
        assertEquals(90f, editor.findViewById(R.id.document_edit_imageview).getRotation(), 0f);
        // Edits apply to a copy until saved.
        assertEquals(0, second.getAngle());

        // Saving puts the edited copy into slot 1 with angle 90 and size A5 and the same image
        // file, leaves slot 0 as the same object, and ends the editor with RESULT_OK.
        editor.findViewById(R.id.document_edit_save).performClick();
        DocumentPageModel saved = AWContainerApp.mDocumentPageModels.get(1);
        assertEquals(90, saved.getAngle());
        assertEquals(DocumentPageModel.PAPER_SIZE_A5, saved.getSize());
        assertEquals(second.getImageLocation(), saved.getImageLocation());
        assertSame(first, AWContainerApp.mDocumentPageModels.get(0));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void rotationGoesRoundAndResizeToggles() throws Exception {
        Activity editor = edit(0);
        // Three 90 degree turns give 270; the single turn in the second editor below then wraps to
        // 0 rather than reaching 360.
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.document_edit_rotate).performClick();
        }
        // Two resize clicks go from A4 to A5 and back, so the saved size is A4 again.
        editor.findViewById(R.id.document_edit_resize).performClick();
        editor.findViewById(R.id.document_edit_resize).performClick();
        editor.findViewById(R.id.document_edit_save).performClick();
        assertEquals(270, AWContainerApp.mDocumentPageModels.get(0).getAngle());
        assertEquals(DocumentPageModel.PAPER_SIZE_A4, AWContainerApp.mDocumentPageModels.get(0).getSize());

        // The new editor reads the saved angle of 270 from the list, so one more turn tests the
        // wrap.
        editor = edit(0);
        editor.findViewById(R.id.document_edit_rotate).performClick();
        editor.findViewById(R.id.document_edit_save).performClick();
        assertEquals(0, AWContainerApp.mDocumentPageModels.get(0).getAngle());
    }

    @Test
    public void pageTappedInTheProjectIsDeleted() throws Exception {
        Activity project = host.start(new Intent(AppHost.app(), DocumentProjectActivity.class));
        // After the wait a dialog is up on the project screen; the test dismisses it so the page
        // list behind it can be clicked.
        host.run(500);
        ShadowDialog.getLatestDialog().dismiss();
        ListView pages = project.findViewById(R.id.document_page_listView);
        // ListView rows exist only after a layout pass; populateItems builds them from the adapter
        // so that getChildAt works.
        shadowOf(pages).populateItems();
        assertEquals(2, pages.getChildCount());
        // Tapping the second row's image opens the editor on that page.
        pages.getChildAt(1).findViewById(R.id.document_project_item_imageview).performClick();

        Activity editor = host.run(500);
        assertTrue(editor instanceof DocumentPageActivity);
        // The bin removes the edited page and returns to the project screen; only the first page
        // remains, and the list's adapter shrinks to one row.
        editor.findViewById(R.id.document_edit_bin).performClick();
        assertSame(project, host.run(500));
        assertEquals(1, AWContainerApp.mDocumentPageModels.size());
        assertSame(first, AWContainerApp.mDocumentPageModels.get(0));
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void completeAsksTheProjectToFinish() throws Exception {
        Activity editor = edit(0);
        // Complete ends the editor with the project's RESULT_DOCUMENT_COMPLETE code and leaves
        // both pages in the list.
        editor.findViewById(R.id.document_edit_complete).performClick();
        assertEquals(DocumentProjectActivity.RESULT_DOCUMENT_COMPLETE, shadowOf(editor).getResultCode());
        assertEquals(2, AWContainerApp.mDocumentPageModels.size());
    }
}
