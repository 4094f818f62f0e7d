/*
 * Runs a multi-page document scan. On the first resume it starts a camera capture through
 * CaptureImage, saves each picture to the gallery and sends it to EnhanceImageActivity. The
 * returned file is added as a page to the shared static list AWContainerApp.mDocumentPageModels,
 * which the inner adapter shows as thumbnails. Tapping a thumbnail opens DocumentPageActivity for
 * that index, and the toolbar can capture another page, cancel or complete. Completing builds a
 * PDF from the shared list with PdfController and returns it in the form the caller chose with the
 * RESULT_TYPE extra. Storage and camera permissions are requested when needed, and
 * onRequestPermissionsResult resumes the blocked action through a stored Runnable.
 */
package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.captiva.CoreHelper;
import com.weldero.mobile.android.captiva.CustomWindow;
import com.weldero.mobile.android.captiva.EnhanceImageActivity;
import com.weldero.mobile.android.models.DocumentPageModel;

import emc.captiva.mobile.sdk.CaptureException;
import emc.captiva.mobile.sdk.CaptureImage;
import emc.captiva.mobile.sdk.PictureCallback2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentProjectActivity extends Activity implements PictureCallback2
{
    /**
     * Explicit self reference, used where the inner adapter and the share branch need the activity
     * as a Context.
     */
    private final DocumentProjectActivity m_This = this;
    private ListView mListView = null;
    private Point mScreenSize;
    /**
     * Output form read from the RESULT_TYPE extra in onCreate: 0 returns the PDF path, 1 returns
     * its Base64 text and 2 offers the file to other apps. Any other value matches no result
     * branch in returnResults.
     */
    private int mResultType = 0;
    /**
     * Makes only the first onResume open the camera. Later resumes, such as returning from the
     * enhance or edit screen, refresh the list instead.
     */
    private boolean firstLaunch = true;
    private static final String TAG = DocumentProjectActivity.class.getSimpleName();
    private DocumentPageListAdapter mAdapter = null;
    public static final int DOCUMENT_CAPTURE = 600;
    public static final int DOCUMENT_EDIT = 601;
    public static final String DOCUMENT_CAPTURE_FILEPATH = "filepath";
    /**
     * Static, so every instance shares it; it is set to true each time a freshly captured image is
     * sent to the enhance screen.
     */
    public static boolean _newLoad = true;
    public static final String RESULT_TYPE = "RESULT_TYPE";
    public static final int RESULT_DOCUMENT_COMPLETE = 609;
    public static final int PERMISSION_REQUEST_ID = 123;
    /**
     * Action to resume once the pending permission request is granted. Each requestPermission call
     * overwrites it, so only the latest request's continuation can run.
     */
    Runnable _continuePermissionRequest;

    /**
     * Capture window built in createCaptureParameters and passed to the capture library as
     * PICTURE_CAPTUREWINDOW; it is replaced on each capture that builds one.
     */
    CustomWindow _customWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extra is optional, and without it mResultType stays 0 so the PDF path is returned.
        // The cast expects the extra to be an Integer.
        if(getIntent().getExtras() != null && getIntent().getExtras().get(RESULT_TYPE) != null)
        {
            mResultType = (Integer) getIntent().getExtras().get(RESULT_TYPE);
        }

        // Preferences are written before licensing and before createCaptureParameters reads them,
        // so each launch starts with these capture settings and overwrites any earlier values.
        setCaptivaPreferences(this);

        CoreHelper.license(this);
        setupInterface();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(firstLaunch)
        {
            // Capture starts at once, so the user lands in the camera rather than on an empty page
            // list.
            onTakePicture();
            firstLaunch = false;
        }
        else
        {
            setListAdapter();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the Captiva SDK related preferences (license, sensors, capture options) into the
     * default shared preferences.
     *
     * @param context context used to resolve the preference keys
     */
    protected void setCaptivaPreferences(Context context)
    {

        // Setup pref ID's and reset default values.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(CoreHelper.getStringResource(context, R.string.GPREF_LICENSE),
                CoreHelper.getStringResource(context, R.string.CAPTIVA_LICENSE));

        prefsEditor.putString(CoreHelper.getStringResource(context, R.string.GPREF_APPLICATIONID),
                CoreHelper.getStringResource(context, R.string.CAPTIVA_APPLICATION_LICENSE));

        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_LIGHT), false);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_MOTION), true);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_FOCUS), true);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_QUALITY), true);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_GUIDELINES), true);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_PICTURE_CROP), true);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_OPTIMALCONDREQ), true);
        prefsEditor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_AUTOCAPTURE), true);

        // Delay, timeout and quadrilateral quality value are stored as strings rather than
        // numbers, so whatever reads them has to parse them.
        prefsEditor.putString(CoreHelper.getStringResource(context, R.string.GPREF_CAPTUREDELAY), "500");
        prefsEditor.putString(CoreHelper.getStringResource(context, R.string.GPREF_CAPTURETIMEOUT), "60000");

        prefsEditor.putString(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_QUALITY_QUADRILATERAL_VALUE), "50");
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new values, so the reads in createCaptureParameters see them.
        prefsEditor.apply();

    }

    private void setupInterface()
    {
        setContentView(R.layout.document_project);
        // Screen size is kept for sizing the thumbnails in configureItemView.
        Display display = getWindowManager().getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);

        //Instantiate the list view item
        mListView = (ListView) findViewById(R.id.document_page_listView);

        //Set the scrolling list view adapter
        setListAdapter();

        //Instantiate the Take Picture button
        ImageButton takePicture = (ImageButton) findViewById(R.id.document_toolbar_take_another);
        //Register a click handler to the button
        takePicture.setOnClickListener(v ->
        {
            onTakePicture();
        });

        ImageButton cancel = (ImageButton) findViewById(R.id.document_toolbar_cancel);

        cancel.setOnClickListener(v ->
        {
            cancelProject();
        });

        ImageButton complete = (ImageButton) findViewById(R.id.document_toolbar_complete);

        complete.setOnClickListener(v ->
        {
            completeProject();
        });
    }

    private void setListAdapter()
    {
        // Nothing is bound until the shared page list exists, because the adapter reads that list
        // directly. The first call that finds a list creates and binds the adapter, and later
        // calls only ask the ListView to redraw from the list.
        if (AWContainerApp.mDocumentPageModels != null) {
            if (mAdapter == null)
            {
                //Instantiate the list view adapter
                mAdapter = new DocumentPageListAdapter();
                //Set the scrolling list view adapter
                mListView.setAdapter(mAdapter);
            }
            else
            {
                //Notify the list view of the dataset
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    // Requests storage permission if needed and starts the capture
    public void onTakePicture()
    {
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so a value
        // below granted means denied. The request stores this method as its continuation, so
        // capture restarts after the user grants storage access.
        if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) < PackageManager.PERMISSION_GRANTED)
        {
            requestPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, this::onTakePicture);
            return;
        }
        // Parameters are rebuilt for each capture, so current preferences and a new capture window
        // apply.
        Map<String, Object> captureParams = createCaptureParameters();
        CaptureImage.takePicture(this, captureParams);
    }

    @Override
    public void onPictureTaken2(byte[] imageData, Map<String, Object> parameters)
    {
        // A null image means the capture failed, and the library's last error then gives the
        // reason.
        if (imageData != null) {
            // Saving to the gallery first gives a file URI for the enhance screen. If the save
            // fails, trySaveImageData has already shown an error and returns null, which
            // gotoEnhanceImage ignores.
            Uri url = trySaveImageData(imageData);

            // The list is created here so the page added in onActivityResult has a place to go and
            // setListAdapter starts showing it.
            if(AWContainerApp.mDocumentPageModels == null) {
                AWContainerApp.mDocumentPageModels = new ArrayList<>();
            }
            gotoEnhanceImage(url);
        }
        else
        {
            CaptureException ex = CaptureImage.getLastError();

            if (null != ex)
            {
                // A FileNotFoundException two causes deep points to a bad save path or missing
                // storage permission, so it gets a specific message. Other errors show the
                // library's own message.
                if ((null != ex.getCause())&& ex.getCause().getCause() instanceof FileNotFoundException )
                    CoreHelper.displayError(this, "Please check that path is correct and application has permission for External storage");
                else
                    CoreHelper.displayError(this, ex.getMessage());
            }

        }
    }

    @Override
    public void onPictureCanceled(int reason)
    {
        // Passes onTakePicture as the continuation, so a capture blocked by a missing camera or
        // storage permission retries once the permission is granted.
        captureCanceled(reason, this::onTakePicture);
    }

    /**
     * Start the enhance image activity.
     *
     * @param url location of the captured image
     */
    private void gotoEnhanceImage(Uri url)
    {
        // Only a URI with a path is loaded; a null URI from a failed save ends the flow here and
        // adds no page.
        if (url != null && url.getPath() != null)
        {
            // Loads the saved file into the capture library's current image before the enhance
            // screen opens. The screen itself receives a file path resolved from the URI.
            CaptureImage.load(url.getPath());
            String filePathFromContentUri = CoreHelper.getFilePathFromContentUri(this, url);

            Intent intent = new Intent(this, EnhanceImageActivity.class);
            intent.putExtra("Filename", filePathFromContentUri);
            DocumentProjectActivity._newLoad = true;
            // The result arrives in onActivityResult under DOCUMENT_CAPTURE, which reads the
            // enhanced file path from the DOCUMENT_CAPTURE_FILEPATH extra.
            startActivityForResult(intent, DOCUMENT_CAPTURE);
        }
    }

    private void requestPermission(String[] permissions, Runnable permissionRequestResult)
    {
        _continuePermissionRequest = permissionRequestResult;
        // The system answers asynchronously in onRequestPermissionsResult with
        // PERMISSION_REQUEST_ID as the request code.
        ActivityCompat.requestPermissions(this,permissions, PERMISSION_REQUEST_ID);
    }

    // A granted permission runs the held continuation; a denial leaves the project screen as it is.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first entry of the result is checked, which matches the single-permission
        // requests made in this class.
        if (requestCode == PERMISSION_REQUEST_ID && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && _continuePermissionRequest != null)
        {
            _continuePermissionRequest.run();
        }
    }


    /**
     * Try to save image to the gallery.
     * @param bytes image bytes
     * @return URI of the image, null if there was an error.
     */
    private Uri trySaveImageData(byte[] bytes)
    {
        Uri url = null;
        try {
            url = saveImageData(bytes);
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
            CoreHelper.displayError(this, "Could not save the image to the gallery.");
        }
        return url;
    }
    /**
     * Save image to the gallery.
     * @param bytes image bytes
     * @return URI of the image
     * @throws IOException if there was an error writing to the gallery
     */
    private Uri  saveImageData(byte[] bytes) throws IOException
    {
        File path = new File(CoreHelper.getImageGalleryPath(), CoreHelper.getUniqueFilename("Img", ".JPG"));
        Log.d(TAG, "save to path: " + path);

        CoreHelper.saveFile(new ByteArrayInputStream(bytes), path);
        Uri url = Uri.fromFile(path);
        // Asks the media scanner to index the new file so it appears in gallery apps.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, url));

        return url;
    }

    private void captureCanceled(int reason, final Runnable permissionRequestResult)
    {
        // Reason 2 and any other unlisted code fall to the default branch and are reported as a
        // camera error.
        switch (reason) {
            case 0: // canceled by the user
                Log.i(TAG, "Capture was explicitly canceled by the user.");
                break;
            case 1: // optimal conditions not met
                CoreHelper.displayError(this, "The optimal conditions were not met and the picture was canceled.");
                break;
            case 3: // camera permission missing
                // For reasons 3 and 4, the passed continuation runs after the grant and restarts
                // the capture.
                requestPermission(new String[] { Manifest.permission.CAMERA }, permissionRequestResult);
                break;
            case 4: // storage permission missing
                requestPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestResult);
                break;
            default:
                // If the library has a last error, its stack trace is added to the message after a
                // separator line.
                StringBuilder err = new StringBuilder();
                CaptureException ex = CaptureImage.getLastError();

                if (null != ex)
                {
                    err.append("\n\n");
                    err.append("************ Stack Trace ************");
                    err.append("\n\n");
                    err.append(Log.getStackTraceString(ex));
                }
                CoreHelper.displayError(this, "An error occurred while accessing the camera." + err);
                break;
        }
    }

    /**
     * Create the TakePicture parameters. This function uses the result of
     * getTakePictureParametersFromPrefs to add a custom capture view.
     *
     * @return HashMap<String, Object> of parameters for TakePicture API.
     */
    private HashMap<String, Object> createCaptureParameters()
    {
        // Create the optional parameters map.
        HashMap<String, Object> options = new HashMap<String, Object>();

        // Read the picture parameter options from the preferences.
        HashMap<String, Object> params = CoreHelper.getTakePictureParametersFromPrefs(this, options);

        // Set the custom CaptureWindow into the parameters.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored custom window option other than the none value selects that window; the
        // comparison ignores case, so NONE and none count as the same. When the option is none, a
        // window is still built if the options ask for UseQuadView.
        String CAPTURE_CUSTOM_OPTIONS_NONE = CoreHelper.getStringResource(this, R.string.GPREF_CAPTURE_CUSTOM_OPTIONS_NONE);
        String customWindow = prefs.getString(CoreHelper.getStringResource(this, R.string.GPREF_CAPTURE_CUSTOM_OPTIONS), CAPTURE_CUSTOM_OPTIONS_NONE);
        if(customWindow.compareToIgnoreCase(CAPTURE_CUSTOM_OPTIONS_NONE) != 0)
        {
            // CustomWindow receives the same options map that was passed to the prefs reader, and
            // the window is also kept in _customWindow.
            _customWindow = new CustomWindow(this, customWindow, options);
            params.put(CaptureImage.PICTURE_CAPTUREWINDOW, _customWindow);
        }
        else if((Boolean)options.get("UseQuadView"))
        {   // No custom window specified, but the quad view is turned on
            _customWindow = new CustomWindow(this, customWindow, options);
            params.put(CaptureImage.PICTURE_CAPTUREWINDOW, _customWindow);
        }

        return params;
    }

    private void cancelProject()
    {
        // A null file makes returnResults report RESULT_CANCELED and finish.
        returnResults(null);
    }

    private void completeProject()
    {
        // Without a captured page list, completing does nothing and the screen stays open.
        if(AWContainerApp.mDocumentPageModels != null)
        {
            // The PDF is built from the shared page list. A null file means creation failed; a
            // toast is shown and the user stays on this screen and can try again.
            File file = PdfController.createPDFDocument(AWContainerApp.mDocumentPageModels);

            if (file == null)
            {
                Toast.makeText(this, "PDF creation failed", Toast.LENGTH_SHORT).show();
            }
            else
            {
                returnResults(file);
            }

        }
    }

    private void returnResults(File outputFile)
    {
        // A missing file and a file that no longer exists both end as RESULT_CANCELED with no
        // data.
        if(outputFile == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if(!outputFile.exists())
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Result type 0: return the file path
        if(mResultType == 0)
        {
            // The result is put on the activity's own launch intent, so the caller gets back its
            // original extras plus document_scanner_result.
            getIntent().putExtra("document_scanner_result", outputFile.getAbsolutePath());
            setResult(RESULT_OK, getIntent());
            finish();
        }
        // Result type 1: return the file content as Base64
        else if(mResultType == 1)
        {
            byte[] bytes = fileToBytes(outputFile);

            if (bytes == null)
            {
                // Set the result back
                setResult(RESULT_CANCELED);
                finish();
            }
            else
            {
                // Base64.DEFAULT inserts line breaks into the output, so the returned text is
                // wrapped and the caller has to accept that form.
                byte[] encoded = Base64.encode(bytes, Base64.DEFAULT);
                String resultString = new String(encoded);

                //Base64
                getIntent().putExtra("document_scanner_result", resultString);
                // Set the result back
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
        // Result type 2: share the file with another app
        else if(mResultType == 2)
        {
            // The authority is the application id followed by .fileprovider and must match a
            // FileProvider declared for the app; otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(m_This, AWContainerApp.appConfig.getApplicationId() + ".fileprovider", outputFile);

            // The MIME type is derived from the URI's file extension; a .pdf file maps to
            // application/pdf.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setDataAndType(uri, "application/pdf");
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            PackageManager pm = m_This.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
            // The chooser opens only if some app can handle the send. This branch sets no result
            // and does not finish, so the project screen stays under the chooser.
            if (list.size() > 0) {
                m_This.startActivity(Intent.createChooser(shareIntent, "Share file to app"));
            }
        }
    }

    //Converts the file to a byte array and then closes the file
    private byte[] fileToBytes(File inputFile)
    {
        // The buffer is sized from the file length cast to int and filled by a single read call.
        byte[] resultsArray = new byte[(int) inputFile.length()];
        BufferedInputStream bif = null;

        try
        {
            bif = new BufferedInputStream(new FileInputStream(inputFile));
            bif.read(resultsArray, 0, resultsArray.length);
            bif.close();
        }
        catch(IOException e)
        {
            Log.d(TAG, e.getLocalizedMessage());
        }
        finally
        {
            if(bif != null)
            {
                try
                {
                    bif.close();
                }
                catch(IOException e)
                {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }
        }
        return resultsArray;
    }

    //Launches the document page activity when a list item is selected
    private void launchEdit(int pageIndex)
    {
        Intent intent = new Intent(this, DocumentPageActivity.class);
        // DocumentPageActivity receives the page position in the index extra, and its result
        // arrives here under DOCUMENT_EDIT.
        intent.putExtra("index", pageIndex);
        startActivityForResult(intent, DOCUMENT_EDIT);
    }

    //  Returning file names from different activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A page is added only when the enhance screen returns RESULT_OK with a file path; the new
        // DocumentPageModel wraps that file.
        if (resultCode==Activity.RESULT_OK)
        {
            if (requestCode == DOCUMENT_CAPTURE)
            {
                if (data.getStringExtra(DOCUMENT_CAPTURE_FILEPATH) != null)
                {
                    String filePath = data.getStringExtra(DOCUMENT_CAPTURE_FILEPATH);
                    try
                    {
                        // Any exception while building or adding the page is logged, and that page
                        // is skipped.
                        AWContainerApp.mDocumentPageModels.add(new DocumentPageModel(new File(filePath), 0, 0));
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                }
            }
        }
        // Any child screen that finishes with RESULT_DOCUMENT_COMPLETE, whatever the request code,
        // builds the PDF and returns it at once.
        if (resultCode==RESULT_DOCUMENT_COMPLETE)
        {
            completeProject();
        }

        // Runs for every result, cancels included, so edits made on the page screen show up in the
        // list.
        setListAdapter();     //  This plugs in the docs that are returned

    }

    public ListView getListView()
    {
        return mListView;
    }

    /**
     * The Document Page List Adapter Class
     */
    private class DocumentPageListAdapter extends BaseAdapter
    {
        /**
         * Every adapter method reads the static shared list directly, so the list must exist while
         * the adapter is bound; setListAdapter ensures this.
         */
        public int getCount()
        {
            return AWContainerApp.mDocumentPageModels.size();
        }

        public Object getItem(int position)
        {
            return AWContainerApp.mDocumentPageModels.get(position);
        }

        public long getItemId(int position)
        {
            return AWContainerApp.mDocumentPageModels.get(position).hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            //Instantiate the view item reference from the adapter index
            DocumentPageModel documentPage = (DocumentPageModel) getItem(position);

            //If the convert view is null, inflate a new document page view item
            if (convertView == null)
            {
                // Recycled rows are reused as they are, and configureItemView resets the tag,
                // bitmap, size, rotation and click handler on each binding.
                LayoutInflater inflater = m_This.getLayoutInflater();
                convertView = inflater.inflate(R.layout.document_project_item, parent, false);
            }

            //Process the view if document page model
            configureItemView(documentPage, convertView, position);

            return convertView;
        }

        /**
         * Configures the item view
         *
         * @param documentPage: the page shown by the item
         * @param view: the item view
         * @param position: the item index
         */
        private void configureItemView(final DocumentPageModel documentPage, final View view, final int position)
        {
            //Store the document page model's image location
            view.setTag(documentPage.getImageLocation().getAbsolutePath());

            //Instantiate our document project item's image view reference
            ImageView imageView = (ImageView) view.findViewById(R.id.document_project_item_imageview);
            //Set the bitmap image onto the image view
            Bitmap bitmap = BitmapFactory.decodeFile(documentPage.getImageLocation().getAbsolutePath());
            imageView.setImageBitmap(bitmap);

            double size = 2;

            // Size 0 draws the thumbnail at half scale, and any other value draws it at quarter
            // scale.
            if (documentPage.getSize() == 0)
            {
                size = 2;
            }
            else
            {
                size = 4;
            }

            // imageSize times PDF_PAGE_WIDTH comes back to about the screen width, and the height
            // follows the PDF page's height-to-width ratio. For example, a 1080 px wide screen
            // gives a thumbnail about 540 px wide at size 0 and about 270 px wide at any other
            // size.
            double imageSize = (double) mScreenSize.x / PdfController.PDF_PAGE_WIDTH;

            // The page's stored angle rotates the view only; the decoded bitmap is left unchanged.
            imageView.setRotation(documentPage.getAngle());
            imageView.getLayoutParams().width = (int) ((int) (imageSize * PdfController.PDF_PAGE_WIDTH) / size);
            imageView.getLayoutParams().height = (int) ((int) (imageSize * PdfController.PDF_PAGE_HEIGHT) / size);
            imageView.requestLayout();

            //Open the page editor when the image is tapped
            imageView.setOnClickListener(v ->
            {
                launchEdit(position);
            });
        }
    }

}
