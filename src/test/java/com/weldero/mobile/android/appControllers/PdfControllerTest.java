package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.weldero.mobile.android.models.DocumentPageModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * C3: PdfController lays each page image on a 1224 x 1584 PDF page (sideways pages swap the sides): A4 fills the
 * page, A5 is half size and centred.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records where and how large the page image is drawn. */
    private static class PageCanvas extends Canvas {
        final ArrayList<int[]> drawn = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn.add(new int[] { bitmap.getWidth(), bitmap.getHeight(), (int) left, (int) top });
        }
    }

    private DocumentPageModel page(int angle, int size) throws Exception {
        File file = folder.newFile();
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", file);
        return new DocumentPageModel(file, angle, size);
    }

    private int[] layout(int angle, int size) throws Exception {
        PageCanvas canvas = new PageCanvas();
        assertTrue(PdfController.writePageContents(page(angle, size), canvas));
        assertEquals(1, canvas.drawn.size());
        return canvas.drawn.get(0);
    }

    @Test
    public void pageImagesAreScaledRotatedAndCentred() throws Exception {
        assertEquals("[1224, 1584, 0, 0]", Arrays.toString(layout(0, DocumentPageModel.PAPER_SIZE_A4)));
        assertEquals("[612, 792, 306, 396]", Arrays.toString(layout(180, DocumentPageModel.PAPER_SIZE_A5)));
        // Sideways: drawn 792 wide and 612 high in the middle of a 1584 x 1224 page.
        assertEquals("[792, 612, 396, 306]", Arrays.toString(layout(90, DocumentPageModel.PAPER_SIZE_A5)));
        assertEquals("[1584, 1224, 0, 0]", Arrays.toString(layout(270, DocumentPageModel.PAPER_SIZE_A4)));
    }
}
