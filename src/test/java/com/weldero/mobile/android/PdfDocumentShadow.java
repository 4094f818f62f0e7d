// Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument), whose native part Robolectric lacks:
// a plain stand-in, registered as a shadow in robolectric.properties. A page's canvas draws on a bitmap of the page's
// size; each finished page becomes a page of that size in a PDFBox document, which writeTo writes as a PDF. What was
// drawn is left out.
package com.weldero.mobile.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;

@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    private final PDDocument document = new PDDocument();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ReflectionHelpers.ClassParameter.from(Canvas.class, canvas),
                ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        document.addPage(new PDPage(new PDRectangle(page.getInfo().getPageWidth(), page.getInfo().getPageHeight())));
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out, CompressParameters.NO_COMPRESSION);
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
