/*
 * Renders a list of scanned page images into a PDF and saves it under the app's files directory.
 * createPDFDocument starts one page per model, sized portrait or landscape from the model's angle.
 * It hands each page's canvas to writePageContents, which draws the image scaled, rotated and
 * centred, then passes the finished document to writePdfToFile. A page whose drawing fails is
 * still finished and kept in the document. Every call writes to the same file name and replaces
 * any earlier output.
 */
package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.DocumentPageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfController
{
    public static final String TAG = "PdfController";

    // Full resolution page dimensions used to write the pdf document.
    // Image sizes and offsets on the page are derived from these values.
    public static final int PDF_PAGE_WIDTH = 1224;
    public static final int PDF_PAGE_HEIGHT = 1584;

    /**
     * Page numbers count from 1 in list order, and an empty list still writes a document with no
     * pages. Returns null only when writing the file fails.
     */
    public static File createPDFDocument(ArrayList<DocumentPageModel> inDocumentPages)
    {
        PdfDocument pdfDocument = new PdfDocument();
        int pageNumber = 0;

        // Iterate through each page in document
        for(DocumentPageModel pageModel : inDocumentPages)
        {
            pageNumber++;
            PdfDocument.Page page;

            // Swap page dimensions if the page is rotated sideways
            if(pageModel.getAngle() == 0 || pageModel.getAngle() == 180)
            {
                page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, pageNumber).create());
            }
            else
            {
                page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(PDF_PAGE_HEIGHT, PDF_PAGE_WIDTH, pageNumber).create());
            }
            if(!writePageContents(pageModel, page.getCanvas()))
            {
                Log.d(TAG, "PDF page failed to write");
            }
            // finishPage must run before the next startPage can be called, so it also runs when
            // drawing failed.
            pdfDocument.finishPage(page);
        }

        File pdfFile = writePdfToFile("scanned.pdf", pdfDocument);
        if(pdfFile == null)
        {
            Log.d(TAG, "Failed to write pdf document");
            return null;
        }
        else
        {
            return pdfFile;
        }
    }
    /**
     * A size of 0 draws the image at full page size, and any other size halves both sides. Returns
     * false only when the rotate-and-draw step throws.
     */
    public static boolean writePageContents(DocumentPageModel pageModel, Canvas pageCanvas)
    {
        int scalingFactor = pageModel.getSize();
        if(scalingFactor == 0)
        {
            scalingFactor = 1;
        }
        else
        {
            scalingFactor = 2;
        }

        // The image is scaled down by scalingFactor and drawn centered on the full
        // resolution page; for sideways pages the page dimensions are swapped.
        int imageWidth = PDF_PAGE_WIDTH/scalingFactor;
        int imageHeight = PDF_PAGE_HEIGHT/scalingFactor;
        Matrix matrix = new Matrix();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap pageBitmap = BitmapFactory.decodeFile(pageModel.getImageLocation().getAbsolutePath(), options);
        pageBitmap = Bitmap.createScaledBitmap(pageBitmap, imageWidth, imageHeight, false);
        matrix.postRotate(pageModel.getAngle());
        try
        {
            // Apply rotation if needed (and swap dimensions if rotated sideways)
            if(pageModel.getAngle() == 0 || pageModel.getAngle() == 180)
            {
                pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, imageWidth, imageHeight, matrix, true);
                // Example with factor 2: a 612x792 image sits at x = 612 - 306 = 306 and y = 792 -
                // 396 = 396, centred on the 1224x1584 page.
                pageCanvas.drawBitmap(pageBitmap, (PDF_PAGE_WIDTH / 2) - (imageWidth/2), (PDF_PAGE_HEIGHT / 2) - (imageHeight/2), null);
            }
            else
            {
                pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, imageWidth, imageHeight, matrix, true);
                // The rotated bitmap is imageHeight wide and imageWidth tall, so the offsets use
                // the swapped page sides. With factor 2, x = 792 - 396 = 396 and y = 612 - 306 =
                // 306 on the 1584x1224 page.
                pageCanvas.drawBitmap(pageBitmap, (PDF_PAGE_HEIGHT / 2) - (imageHeight/2), (PDF_PAGE_WIDTH / 2) - (imageWidth/2), null);
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, e.getLocalizedMessage());
            return false;
        }

        return true;
    }
    private static File writePdfToFile(String pdfFileName, PdfDocument pdfDocument)
    {
        // Any earlier file with this name is deleted first. Failures to delete or create are only
        // logged, and writing is still attempted.
        File pdfFile = new File(AWContainerApp.Application.getFilesDir(), pdfFileName);
        if (pdfFile.exists()) {

            if (!pdfFile.delete())
                Log.d(TAG, "Path exists but could not be deleted: " + pdfFile.getAbsolutePath());
        }
        try {
            if (!pdfFile.createNewFile())
                Log.d(TAG, "Path could not be created: " + pdfFile.getAbsolutePath());
        }
        catch(IOException e){
            Log.e(TAG, e.getLocalizedMessage());
        }
        //write document to file
        FileOutputStream out = null;
        // Returns null if the stream can't be opened or the write throws, and an opened stream is
        // closed on every path.
        try {
            out = new FileOutputStream(pdfFile.getPath());
            pdfDocument.writeTo(out);

        }
        catch(FileNotFoundException e){
            Log.e(TAG, e.getLocalizedMessage());
            //some error occured
            return null;
        }
        catch(IOException e){
            Log.e(TAG, e.getLocalizedMessage());
            //some error occured
            return null;
        }
        finally {
            //close output stream
            if (out != null) {
                try {
                    out.close();
                }
                catch(IOException e){
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
        return pdfFile;
    }
}
