/*
 * Editor for one scanned document page, held in the shared AWContainerApp.mDocumentPageModels and
 * chosen by the index extra. onCreate copies that page's values into mNewPageModel, so rotate and
 * resize change only the copy and redraw it through setImageView. save writes the copy back at the
 * same index, bin removes the page, and complete returns RESULT_DOCUMENT_COMPLETE without storing
 * the copy; each of these ends the activity. If the page is missing or setup fails, the result is
 * RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.views.StylableTextView;

public class DocumentPageActivity extends Activity
{
	public static final String DOCUMENT_PAGE_INDEX = "index";	
	
	private static final String TAG = "DocumentPageActivity";
	private Point mScreenSize;
	private ImageView mImageView;
	private RelativeLayout.LayoutParams mImageViewContainerLayoutParams;
	/**
	 * Stays -1 unless the extras supply an index. It is also the position used by save and bin,
	 * and it is shown one-based as the page number.
	 */
	private int mDocumentPageIndex = -1;
	private DocumentPageModel mNewPageModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getIntent().getExtras() != null && getIntent().getExtras().get(DOCUMENT_PAGE_INDEX) != null)
		{
			mDocumentPageIndex = (Integer) getIntent().getExtras().get(DOCUMENT_PAGE_INDEX);
		}
		
		if(AWContainerApp.mDocumentPageModels.get(mDocumentPageIndex) != null)
		{
			DocumentPageModel model = AWContainerApp.mDocumentPageModels.get(mDocumentPageIndex);
			try
			{
				// Edits go to this new model, so leaving without save keeps the stored page's
				// angle and size as they were.
				mNewPageModel = new DocumentPageModel(model.getImageLocation(), model.getAngle(), model.getSize());
				setupInterface();
			}
			catch (Exception e)
			{
				// Any failure while copying the page or building the screen ends the activity as
				// cancelled.
				Log.e(TAG, e.getLocalizedMessage());
				// do some feed back and finish
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
		else
		{
			// do some feed back and finish
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void setupInterface()
	{		
		setContentView(R.layout.document_page_edit);
		mImageViewContainerLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.document_edit_imageview_container)
				.getLayoutParams();

		mScreenSize = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(mScreenSize);

		mImageView = (ImageView) findViewById(R.id.document_edit_imageview);

		findViewById(R.id.document_edit_save).setOnClickListener((View vw) -> {
			save();
		});
		findViewById(R.id.document_edit_rotate).setOnClickListener((View vw) -> {
			rotate();
		});
		
		findViewById(R.id.document_edit_resize).setOnClickListener((View vw) -> {
			resize();
		});
		
		findViewById(R.id.document_edit_bin).setOnClickListener((View vw) -> {
			bin();
		});

		findViewById(R.id.document_edit_complete).setOnClickListener((View vw) -> {
			complete();
		});
		
		setImageView();
		
		 ((StylableTextView)findViewById(R.id.document_edit_page_number)).setText(""+(mDocumentPageIndex+1));
	}

	private void setImageView()
	{
		// If the image file no longer exists, nothing is redrawn and the previous image and layout
		// stay in place.
		if (mNewPageModel != null && mNewPageModel.getImageLocation().exists())
		{
			Bitmap myBitmap = BitmapFactory.decodeFile(mNewPageModel.getImageLocation().getAbsolutePath());
			
			// Size 0 shows the page at full scale, any other size at half scale
			double screenScaleFactor = mNewPageModel.getSize() == 0 ? 1 : 2;
			
			// Any angle other than 0 or 180 (90 or 270 from rotate) lays the page on its side, so
			// the view's unrotated height must fit the available screen width.
			if (mNewPageModel.getAngle() != 0 && mNewPageModel.getAngle() != 180)
			{
				mImageView.setRotation(mNewPageModel.getAngle());

				// view widths
				double viewMaxWidth = mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin);

				// Rotated page: its height fills the available width
				int pageScaledWidth = (int) ((int) (viewMaxWidth / PdfController.PDF_PAGE_HEIGHT * PdfController.PDF_PAGE_WIDTH) / screenScaleFactor);
				// Example: with a 1080 px wide screen and 40 px side margins, viewMaxWidth is
				// 1000, so the view height is 1000 at size 0 or 500 at size 1; the width follows
				// the page's width-to-height ratio.
				int pageScaledHeight = (int) (viewMaxWidth / screenScaleFactor);

				mImageView.getLayoutParams().height = pageScaledHeight;
				mImageView.getLayoutParams().width = pageScaledWidth;

				// Centres the view within the margins, then lifts it by half the top margin.
				// Rotation turns about the view's centre, so a centred view stays centred after
				// rotating.
				int imageViewX = ((mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin)) / 2)
						- (pageScaledWidth / 2);
				int imageViewY = ((mScreenSize.y - (mImageViewContainerLayoutParams.topMargin + mImageViewContainerLayoutParams.bottomMargin)) / 2)
						- (pageScaledHeight / 2) - (mImageViewContainerLayoutParams.topMargin / 2);

				mImageView.setX(imageViewX);
				mImageView.setY(imageViewY);
			}
			else
			{
				mImageView.setRotation(mNewPageModel.getAngle());

				// Parent view heights
				int pageActualHeight = mScreenSize.y - (mImageViewContainerLayoutParams.topMargin + mImageViewContainerLayoutParams.bottomMargin);
				// An upright page starts at the full available height and takes its width from the
				// page's aspect ratio.
				int pageActualWidth = (int) ((double) pageActualHeight / PdfController.PDF_PAGE_HEIGHT * PdfController.PDF_PAGE_WIDTH);

				// view widths
				int viewMaxWidth = mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin);

				// Shrink the page when it is wider than the available width
				if (pageActualWidth > viewMaxWidth)
				{
					// Example: a 1200 px wide page against a 1000 px limit gives a factor of about
					// 0.833. Both sides shrink by that factor, so the ratio is kept.
					double reduceFactor = ((double) viewMaxWidth / pageActualWidth);
					pageActualWidth = (int) (pageActualWidth * reduceFactor);
					pageActualHeight = (int) (pageActualHeight * reduceFactor);
				}
				
				// Size 1 halves both sides after fitting; for example, 1000 by 800 becomes 500 by
				// 400.
				int pageScaledHeight = (int) (pageActualHeight / screenScaleFactor);
				int pageScaledWidth = (int) (pageActualWidth / screenScaleFactor);

				mImageView.getLayoutParams().height = pageScaledHeight;
				mImageView.getLayoutParams().width = pageScaledWidth;

				int imageViewX = ((mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin)) / 2)
						- (pageScaledWidth / 2);
				int imageViewY = ((mScreenSize.y - (mImageViewContainerLayoutParams.topMargin + mImageViewContainerLayoutParams.bottomMargin)) / 2)
						- (pageScaledHeight / 2) - (mImageViewContainerLayoutParams.topMargin / 2);

				mImageView.setX(imageViewX);
				mImageView.setY(imageViewY);
			}

			// The new sizes are set only in the layout params, so a layout pass is requested for
			// them to take effect.
			mImageView.requestLayout();
			mImageView.setImageBitmap(myBitmap);
		}
	}

	public ImageView getImageView()
	{
		return mImageView;
	}

	public void save()
	{
		// Replaces the stored page with the edited copy at the same index.
		AWContainerApp.mDocumentPageModels.set(mDocumentPageIndex, mNewPageModel);
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void rotate()
	{
		// Steps the angle clockwise by 90 degrees: 0 to 90 to 180 to 270 and back to 0. Any other
		// value resets to 0.
		if (mNewPageModel.getAngle() == 0)
		{
			mNewPageModel.setAngle(90);
		}
		else if(mNewPageModel.getAngle() == 90)
		{
			mNewPageModel.setAngle(180);
		}
		else if(mNewPageModel.getAngle() == 180)
		{
			mNewPageModel.setAngle(270);
		}
		else
		{
			mNewPageModel.setAngle(0);
		}
		setImageView();
	}
	
	public void resize()
	{
		// Toggles between size 0 (full scale) and size 1 (half scale); any nonzero value goes back
		// to 0.
		if(mNewPageModel.getSize() == 0)
		{
			mNewPageModel.setSize(1);
		}
		else
		{
			mNewPageModel.setSize(0);
		}
		setImageView();
	}

	public void bin()
	{
		// Deletes the page from the shared collection and reports RESULT_OK, the same code that
		// save uses.
		AWContainerApp.mDocumentPageModels.remove(mDocumentPageIndex);
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	private void complete()
	{
		// Ends the whole document edit; angle or size changes made on this screen are not written
		// to the shared collection.
		setResult(DocumentProjectActivity.RESULT_DOCUMENT_COMPLETE);
		finish();
	}
}
