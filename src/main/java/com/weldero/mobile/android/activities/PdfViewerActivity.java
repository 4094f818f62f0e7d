package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF one page at a time as a bitmap, using PdfRenderer, which exists only from API 21. On
 * older systems the activity finishes with RESULT_CANCELED.
 */
public class PdfViewerActivity extends Activity {

    // Key string for saving the state of current page index.
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";
    /**
     * The file name must end with this suffix. It is compared after lower-casing, so "Report.PDF"
     * passes.
     */
    private static final String PDF = "pdf";

    // This file descriptor is used to connect pdf renderer to the pdf file.
    private ParcelFileDescriptor mFileDescriptor;
    // PdfRederer is a api that renders pdf content.
    private PdfRenderer mPdfRenderer;
    // This represents each page in a pdf file.
    private PdfRenderer.Page mCurrentPage;
    private String mFileName;

    private Button mButtonPrevious;
    private Button mButtonNext;
    private ImageView mImageView;
    private int mPageIndex;

    /**
     * Intent extra key holding the path of the file to show. onCreate reads it with getString.
     */
    public static final String DOCUMENT_FILENAME = "document_filename";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);

        // PdfRenderer needs API 21 or later. Below that no views are bound and the activity
        // finishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Bind the buttons with actions.
            mImageView = (ImageView) findViewById(R.id.pdf_viewer_image);
            mButtonPrevious = (Button) findViewById(R.id.pdf_viewer_previous);
            mButtonNext = (Button) findViewById(R.id.pdf_viewer_next);
            Button buttonClose = (Button) findViewById(R.id.pdf_viewer_close);

            mButtonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // No page is open when the file could not be opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != mCurrentPage) {
                        // Previous and next move relative to the page open now, not relative to
                        // mPageIndex.
                        showPage(mCurrentPage.getIndex() - 1);
                    }
                }
            });
            mButtonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != mCurrentPage) {
                        showPage(mCurrentPage.getIndex() + 1);
                    }
                }
            });
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity(true);
                }
            });

            Bundle extras = getIntent().getExtras();
            mFileName = extras.getString(PdfViewerActivity.DOCUMENT_FILENAME);
            // A new launch starts at the first page; a recreated viewer at the page it showed.
            mPageIndex = null == savedInstanceState ? 0 : savedInstanceState.getInt(STATE_CURRENT_PAGE_INDEX, 0);

        }  else {
            closeActivity(false);
        }
    }

    /**
     * The renderer is opened here and closed in onStop, so the file descriptor is held only while
     * the activity is visible. Each return to the foreground reopens the file and shows
     * mPageIndex.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            openRenderer(mFileName);
            showPage(mPageIndex);

        } catch (IOException e) {
            DebugLog.d("PDFViewerActivity", e.getLocalizedMessage());
            // An IOException while opening is shown in a toast, and the activity stays open with
            // no page drawn.
            Toast.makeText(this, "Error! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        // Resources close in the order page, renderer, descriptor, each only if it was set.
        try {
            closeRenderer();
        } catch (IOException e) {
            DebugLog.d("PDFViewerActivity", e.getLocalizedMessage());
        }
        super.onStop();
    }


    /**
     * Save the state of current page index. This state is used when screen
     * orientation is changed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // mPageIndex follows the page shown; the page itself may be closed already, since
            // onStop runs first from API 28.
            outState.putInt(STATE_CURRENT_PAGE_INDEX, mPageIndex);
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(String filename) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Only the name suffix is checked. A name that does not match finishes the activity
            // and creates no renderer.
            if (!filename.toLowerCase().endsWith(PDF)) {
                closeActivity(false);
                return;
            }

            File file = new File(filename);

            // This is the PdfRenderer we use to render the PDF.
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            if (mFileDescriptor != null) {
                // The renderer reads from this descriptor, and closeRenderer closes both.
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
            } else {
                closeActivity(false);
            }
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {

        // A page belongs to its renderer, so the page is closed before the renderer, and the
        // renderer before the descriptor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (null != mCurrentPage) {
                mCurrentPage.close();
                mCurrentPage = null;
            }

            if (null != mPdfRenderer) {
                mPdfRenderer.close();
                mPdfRenderer = null;
            }

            if (null != mFileDescriptor) {
                mFileDescriptor.close();
                mFileDescriptor = null;
            }
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // Renders at the page's own size in points, one bitmap pixel per point. For example, a 612
        // x 792 page gives a 612*792*4 = 1,938,816 byte ARGB bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // An index at or past the page count is ignored, so "next" on the last page does
            // nothing.
            if ((null == mPdfRenderer) || (mPdfRenderer.getPageCount() <= index)) {
                return;
            }

            // Make sure to close the current page before opening another one.
            if (null != mCurrentPage) {
                // openPage throws IllegalStateException while another page of the same renderer is
                // still open.
                mCurrentPage.close();
            }

            // Use `openPage` to open a specific page in PDF.
            mCurrentPage = mPdfRenderer.openPage(index);
            mPageIndex = index;

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(),
                    mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

            // Here, we render the page onto the Bitmap.
            // To render a portion of the page, use the second and third parameter.
            // Pass nulls to get the default result.
            // Pass appropriate RenderModeXXX to the fourth parameter.
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Display the page.
            mImageView.setImageBitmap(bitmap);
            // Button state must follow the page just opened, so this runs after mCurrentPage is
            // replaced.
            updateUi();
        }
    }

    /**
     * Updates the state of 2 control buttons in response to the current page index.
     */
    private void updateUi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Both mCurrentPage and mPdfRenderer are set here, because updateUi is only called
            // from showPage after openPage.
            int index = mCurrentPage.getIndex();
            int pageCount = mPdfRenderer.getPageCount();
            // With 3 pages, index 0 disables previous and index 2 disables next. A one-page file
            // disables both.
            mButtonPrevious.setEnabled(0 != index);
            mButtonNext.setEnabled(index + 1 < pageCount);
        }
    }

    /**
     * Only the close button passes true. Every failure path passes false, giving RESULT_CANCELED.
     */
    private void closeActivity(boolean result) {

        if (result) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }
}
