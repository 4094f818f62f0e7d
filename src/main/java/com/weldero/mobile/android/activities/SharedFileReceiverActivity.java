/*
 * Receives files that other apps share or open here, and copies each one into the request
 * directory of one installed container app and into that directory's "imports" subfolder. onCreate
 * collects URIs from the intent's data or clip data and reads the installed app list from
 * preferences. It cancels when there are no URIs, no apps, or the action is not view, send or
 * send-multiple. If the session is not online, it sends the user through StartupActivity to sign
 * in and resumes in activityResult. With exactly one installed app the save starts at once;
 * otherwise a list lets the user pick the target. A background task copies the files, a dialog
 * reports the outcome, and confirming that dialog hands off to StartupActivity to open the chosen
 * app.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SharedFileReceiverActivity extends AWActivity {

    private static final String TAG = AWActivity.class.getSimpleName();

    /**
     * Extra key and value put on the sign-in intent, so the started activity can tell that the
     * request came from this screen.
     */
    public static final String SENDER = "sender";
    public static final String FILERECEIVER = "fileReceiver";

    /**
     * Buffer size in bytes (16 KiB) shared by both copy loops.
     */
    private static final int READ_BUF_SIZE = 16384;

    /**
     * Filled once in onCreate. Its size picks the single or multiple captions and messages, and
     * the save counts as successful only when every entry is copied.
     */
    private ArrayList<Uri> mSharedFileUris;
    /**
     * App names from the "installedApps" preference, split on ';'. This array backs the picker
     * list; for example, "a;b" gives two entries, so the picker is shown.
     */
    private String[] mInstalledApps;
    /**
     * Target app for the copy. Null means nothing is chosen yet, and doSave then does nothing.
     */
    private String mSelectedApp;

    /**
     * Kept so the background task can pass a Context to the copy helpers.
     */
    private Activity mActivity;

    private ListView mListView;
    private AppListAdapter mListAdapter;

    private SharedFileSaveTask mFileSaveTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mSharedFileUris = new ArrayList<>();

        Intent callingIntent = getIntent();
        String action = callingIntent.getAction();

        boolean canHandleIntent = false;

        // A data URI, as a view intent carries, wins. Clip data is read only when there is no data
        // URI, and an intent with neither is cancelled before any other check.
        if (callingIntent.getData() != null) {
            mSharedFileUris.add(callingIntent.getData());
        } else if (callingIntent.getClipData() != null) {
            ClipData clipData = callingIntent.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                // A shared text has an item without a URI; only files are copied.
                if (item != null && item.getUri() != null) {
                    mSharedFileUris.add(item.getUri());
                }
            }
        } else {
            doCancel();
            return;
        }

        // The action is checked after the URIs are collected, so an intent with URIs but any other
        // action still ends in doCancel.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if (mSharedFileUris.size() > 0) {
                String installedAppsString = AWContainerApp.mPrefsController.getPrefString("installedApps", "");
                if (!StringUtil.isNullOrEmpty(installedAppsString)) {
                    // String.split drops trailing empty strings, so a stored value of just ";"
                    // yields an empty array and the share is rejected.
                    mInstalledApps = installedAppsString.split(";");
                    if (mInstalledApps.length > 0) {
                        canHandleIntent = true;
                    }
                }
            }
        }

        if (canHandleIntent) {
            if (AWContainerApp.mSessionController.isSignedInOnline()) {
                showPageOrSave(mInstalledApps);
            } else {
                // The result returns through activityResult, which continues from showPageOrSave
                // using the app list already loaded here.
                Intent loginIntent = new Intent(this, StartupActivity.class);
                loginIntent.putExtra(SENDER, FILERECEIVER);
                startActivityForResult(loginIntent, 100);
            }
        } else {
            doCancel();
        }
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Only a sign-in that completed goes on to the save; backing out of it cancels the share.
        if (resultCode == RESULT_OK) {
            showPageOrSave(mInstalledApps);
        } else {
            doCancel();
        }
    }

    /**
     * Replaces the list outright; the size checks and the save task read whatever list is set
     * here.
     */
    public void setSharedFileUris(ArrayList<Uri> uris) {
        mSharedFileUris = uris;
    }

    public boolean isSingleApp(String[] apps) {
        return apps.length == 1;
    }

    /**
     * A single installed app is selected and saved without showing any UI; with two or more, the
     * picker page is built.
     */
    private void showPageOrSave(String[] apps) {
        if (isSingleApp(apps)) {
            mSelectedApp = apps[0];
            doSave();
        }
        else {
            showPage();
        }
    }

    private void showPage() {
        // Clears the choice so Save is a no-op until a row is tapped. configureItemView sets the
        // choice and redraws the list to highlight it.
        mSelectedApp = null;

        setContentView(R.layout.shared_file_receiver);

        mListView = (ListView) findViewById(R.id.share_app_list);
        mListAdapter = new AppListAdapter();

        mListView.setAdapter(mListAdapter);

        findViewById(R.id.share_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSave();
            }
        });

        findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCancel();
            }
        });

        TextView fileNameView = (TextView) findViewById(R.id.share_file_name);

        if (isMultiFile()) {
            // The {FILECOUNT} placeholder becomes the URI count, for example "3" for three shared
            // files.
            String text = this.getResources().getString(R.string.file_copy_multiple_caption).replace("{FILECOUNT}", "" + mSharedFileUris.size());
            fileNameView.setText(text);
        }
        else {
            fileNameView.setText(processFilename(mSharedFileUris.get(0)));
        }
    }

    /**
     * Takes the DISPLAY_NAME column from the content resolver first, then falls back to the last
     * path segment. If that segment has no dot, it appends the extension the MIME type maps to, or
     * ".txt" when there is no mapping; a segment "1234" of type image/png becomes "1234.png". It
     * is called for the caption, for each copy and again for the result message.
     */
    public String processFilename(Uri uri) {
        String fileName = null;
        final ContentResolver resolver = this.getContentResolver();

        // The cursor is closed in finally even when it has no rows.
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        if (fileName == null) {
            fileName = uri.getLastPathSegment();

            if (!fileName.contains(".")) {
                String mimeType = resolver.getType(uri);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                if (extension != null) {
                    fileName = fileName + "." + extension;
                } else {
                    fileName = fileName + ".txt";
                }
            }
        }

        return fileName;
    }

    /**
     * Without a selected app this returns silently, leaving the picker open.
     */
    private void doSave() {
        if (mSelectedApp != null) {
            // Start Save Task
            mFileSaveTask = new SharedFileSaveTask();
            mFileSaveTask.execute();
        }
    }

    private void doCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Opens StartupActivity with launch_app_name set to the chosen app, then reports RESULT_OK and
     * finishes this screen.
     */
    private void doComplete() {
        Intent intent = new Intent(this, StartupActivity.class);
        intent.putExtra("launch_app_name", mSelectedApp);
        this.startActivityForResult(intent, 100);
        setResult(SharedFileReceiverActivity.RESULT_OK);
        finish();
    }

    /**
     * Runs the copies off the main thread. Each URI is copied twice: from the content URI into the
     * app's request directory, then from that file into its imports subfolder.
     */
    private class SharedFileSaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            int copySuccessCount = 0;

            for (Uri uri : mSharedFileUris) {
                // getName keeps only the last component of the resolved name, so "a/b.txt" is
                // written as "b.txt" directly inside the target directory.
                String fileName = new File(processFilename(uri)).getName();

                File copiedFile = copyFileToAppContainer(mSelectedApp, fileName, uri, mActivity);
                File copiedImport = copyFileToAppImports(mSelectedApp, fileName, copiedFile, mActivity);

                // Existence is the success test: a container copy that throws is deleted, and the
                // imports copy is skipped when its source is missing.
                if (copiedFile.exists() && copiedImport.exists()) {
                    copySuccessCount++;
                }
            }

            // With three URIs and two copied, this returns false and the fail message is shown,
            // while the two copied files stay in place.
            if (copySuccessCount == mSharedFileUris.size()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            String result;

            if (isMultiFile()) {
                if (success) {
                    result = getResources().getString(R.string.file_copy_multiple_success);
                } else {
                    result = getResources().getString(R.string.file_copy_multiple_fail);
                }

                result = result.replace("{APPNAME}", mSelectedApp);
                result = result.replace("{FILECOUNT}", "" + mSharedFileUris.size());
            } else {
                if (success) {
                    String appName = mSelectedApp.toLowerCase();
                    // The comparison is case-insensitive, so "eDocs" also gets its own success
                    // text.
                    switch (appName) {
                        case "edocs":
                            result = getResources().getString(R.string.file_copy_success_edocs);
                            break;
                        default:
                            result = getResources().getString(R.string.file_copy_success);
                    }
                } else {
                    result = getResources().getString(R.string.file_copy_fail);
                }

                result = result.replace("{APPNAME}", mSelectedApp);
                result = result.replace("{FILENAME}", processFilename(mSharedFileUris.get(0)));
            }

            // The dialog's positive button is the only way onward after a save; it leads to
            // doComplete.
            AlertDialogHelper.create(SharedFileReceiverActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.file_copy_result)
                    .setMessage(result)
                    .setPositiveButton(R.string.remove_app_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            doComplete();
                        }
                    })
                    .show();
        }

        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        private File copyFileToAppContainer(String appName, String fileName, Uri uri, Context context) {
            File requestDir = FileController.getRequestDirectory(false, appName ,context);
            FileController.create(requestDir);

            File resultFile = new File(requestDir, fileName);

            // These first two lines create your input and output streams.
            try (InputStream inp = getContentResolver().openInputStream(uri)) {
                OutputStream out = new FileOutputStream(resultFile);
                try {
                    if (inp != null) {
                        byte[] buff = new byte[READ_BUF_SIZE];
                        int bytesRead;
                        // read returns -1 at end of stream; a zero-byte read simply loops again.
                        while ((bytesRead = inp.read(buff)) >= 0) {
                            out.write(buff, 0, bytesRead);
                        }
                        out.flush();
                    }
                } catch (Exception e) {
                    // A copy that broke off partway is removed, so it does not count as copied.
                    resultFile.delete();
                    // Rethrown so the outer catch logs it; try-with-resources closes the input,
                    // and finally closes the output.
                    throw e;
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }

            return resultFile;
        }

        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        private File copyFileToAppImports(String appName, String fileName, File sourceFile, Context context) {
            File requestDir = FileController.getRequestDirectory(false, appName ,context);
            File importsDir = new File(requestDir, "imports");
            FileController.create(importsDir);

            File resultFile = new File(importsDir, fileName);

            if (sourceFile.exists()) {
                // These first two lines create your input and output streams.
                try (InputStream inp = new FileInputStream(sourceFile)) {
                    OutputStream out = new FileOutputStream(resultFile);
                    try {
                        byte[] buff = new byte[READ_BUF_SIZE];
                        int bytesRead;
                        while ((bytesRead = inp.read(buff)) >= 0) {
                            out.write(buff, 0, bytesRead);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }

            return resultFile;
        }
    }

    /**
     * True for two or more URIs. With zero or one, the single-file paths are taken, and they read
     * index 0.
     */
    public boolean isMultiFile() {
        return mSharedFileUris.size() > 1;
    }

    /**
     * Lists mInstalledApps in order; each row's id is the name's hashCode.
     */
    private class AppListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mInstalledApps.length;
        }

        @Override
        public Object getItem(int position) {
            return mInstalledApps[position];
        }

        @Override
        public long getItemId(int position) {
            return mInstalledApps[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (convertView == null) {
                LayoutInflater li = getLayoutInflater();
                // A row view is inflated only when there is no recycled one to reuse.
                convertView = li.inflate(R.layout.shared_file_item, parent, false);
            }

            configureItemView((String) item, (ViewGroup) convertView);

            return convertView;
        }
    }

    /**
     * Binds one row from mAppsListData; a name with no entry leaves the row as inflated. The icon
     * uses the thumbnail when present, else the full icon file. The selected row gets swapped
     * foreground and background colours. A tap stores the tagged name and notifies the adapter,
     * which rebinds every row so only the new choice is highlighted.
     */
    private void configureItemView(String name, ViewGroup itemView) {
        if (name != null && itemView != null) {
            AppDataModel appData = AWContainerApp.mAppsListData.get(name);
            if (appData != null) {
                ImageView appIcon = (ImageView) itemView.findViewById(R.id.share_item_icon);
                Uri fileUri;
                if (AWContainerApp.mFileManager.hasAppIconThumbnail(appData.name)) {
                    fileUri = Uri.fromFile(AWContainerApp.mFileManager.getAppIconThumbnail(appData.name));
                } else {
                    fileUri = Uri.fromFile(AWContainerApp.mFileManager.getAppIconFile(appData.name));
                }
                appIcon.setImageURI(fileUri);

                TextView nameText = (TextView) itemView.findViewById(R.id.share_item_name);
                nameText.setText(appData.displayName);

                View viewBase = itemView.findViewById(R.id.share_item_base);
                if (name.equals(mSelectedApp)) {
                    viewBase.setBackgroundResource(R.color.button_fg);
                    nameText.setTextColor(getResources().getColor(R.color.button_bg));
                } else {
                    viewBase.setBackgroundResource(R.color.button_bg);
                    nameText.setTextColor(getResources().getColor(R.color.text_edit_fg));
                }
                // The name rides on the tag because recycled views are rebound to other positions,
                // so the click handler must not rely on a captured position.
                viewBase.setTag(name);
                viewBase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedApp = (String) v.getTag();
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
