/*
 * Downloads an app or component archive from the server, checks its checksum, and installs it by
 * extracting it into the app's contents folder, adding bundled web and Cordova plugin assets, and
 * writing the model as a cache file. Control runs startInstall, then HttpDownloadTask,
 * handleDownloadComplete, installTheApp, the AppInstaller background task, and finally
 * handleAppInstalled, which fires the callbacks. installLocalApp builds a model from parameters
 * and enters at installTheApp, so it reads whatever archive is already at the download file path.
 * All steps share mAppModel, which must be set by a constructor taking a name or by
 * installLocalApp before anything else runs. Progress runs 0–75 for the download, 75–95 for
 * extraction, then 95 and 100.
 */
package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallController {
    private static final String TAG = "AppInstallController";
    /**
     * Buffer size used by every stream copy and zip extraction in this class.
     */
    private static final int READ_BUF_SIZE = 16 * 1024;
    /**
     * Upper bounds of the download and extraction progress bands, used by the download callback
     * and by AppInstaller.onProgressUpdate.
     */
    private static final int DOWNLOAD_PHASE_PERCENT = 75;
    private static final int UNZIP_PHASE_PERCENT = 95;

    public interface InstallCompleteCallback {
        void onComplete(boolean success);
    }
    /**
     * Optional; when null, completion is reported only through list controller updates and the
     * local-file callback.
     */
    private InstallCompleteCallback mCompleteCallback = null;

    public interface LocalFileInstallCompleteCallback {
        void onComplete(boolean success);
    }
    /**
     * Set only by installLocalApp and invoked only while mInstallingLocalFile is true.
     */
    private LocalFileInstallCompleteCallback mLocalInstallCallback = null;

    private AppDataModel mAppModel;
    private HttpDownloadTask mDownloadTask;
    private AWActivity mActivity;
    /**
     * Turns on when installLocalApp gets a name; it suppresses list progress updates and enables
     * mLocalInstallCallback.
     */
    private boolean mInstallingLocalFile = false;
    private ServerController mServerController = new ServerController();


    /**
     * Leaves mAppModel null, so only installLocalApp can be used on an instance made this way.
     */
    public AppInstallController() {
    }
    public AppInstallController(AWActivity activity, String name) {
        init(activity, name, "app");
    }
    public AppInstallController(AWActivity activity, String name, String type) {
        init(activity, name, type);
    }
    /**
     * A type equal to "app" in any letter case reads the apps map; any other type reads the
     * components map. The name must be a key of that map, as later methods use mAppModel without a
     * null check.
     */
    private void init(AWActivity activity, String name, String type) {
        mActivity = activity;
        if (type.equalsIgnoreCase("app"))
            this.mAppModel = AWContainerApp.mAppsListData.get(name);
        else
            this.mAppModel = AWContainerApp.mComponentsListData.get(name);
    }

    public void setCompleteCallback(InstallCompleteCallback callback) {
        mCompleteCallback = callback;
    }

    public void startInstall() {
        // Cleared again on every completion path, either in handleAppInstalled or in the failure
        // branches of handleDownloadComplete.
        mAppModel.installInProgress = true;

        // Joins with "/", so server "S" and name "notes" give "S/notes/mobile.zip".
        String urlStr = TextUtils.join("/", new String[] {mServerController.getServer(), mAppModel.name, "mobile.zip"} );
        File targetFile = new File(AWContainerApp.mFileManager.getAppDownloadPath(mAppModel.name));

        JSONObject headers = new JSONObject();
        AWContainerApp.mSessionController.addStandardHeaders(headers);

        mDownloadTask = new HttpDownloadTask(urlStr, targetFile, headers);
        mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
            @Override
            public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
                handleDownloadComplete(result);
            }
        });
        mDownloadTask.setProgressCallback(new HttpDownloadTask.HttpDownloadProgressCallback() {
            @Override
            public void onProgressUpdate(int downloaded, int total) {
                // The float cast avoids integer division: 500 of 1000 bytes gives round(500 * 75.0
                // / 1000) = round(37.5) = 38. With total 0 and some bytes downloaded the quotient
                // is infinite, rounds to Integer.MAX_VALUE and is clamped to 75.
                int percent = Math.round(downloaded * (float)DOWNLOAD_PHASE_PERCENT / total);
                if (percent > DOWNLOAD_PHASE_PERCENT)
                    percent = DOWNLOAD_PHASE_PERCENT;
                updateViewOnProgress(percent);
            }
        });
        mDownloadTask.executeTask();
    }

    /**
     * On success the list controller is told the install finished, under "app" when types contains
     * "app", otherwise "component", and an audit event is logged. On failure the app folders are
     * removed and the entry reset. Both paths rebuild the installed list before the callbacks run.
     */
    private void handleAppInstalled(boolean succeeded) {
        mAppModel.installInProgress = false;
        if (succeeded) {
            DebugLog.d(TAG, mAppModel.name + " installed successfully");
            AWContainerApp.mAppListController.appInstalled(mAppModel.name, mAppModel.types.contains("app") ? "app" : "component");

            // Upgrade is audited only when both versions are known and isNewerVersion says version
            // is newer; the detail reads like "notes(1.5 - 2.0)".
            if (mAppModel.version != null && mAppModel.currentVersion != null &&
                    AppCompareHelper.isNewerVersion(mAppModel.version, mAppModel.currentVersion)) {
                AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UpgradeApp,
                        mAppModel.name + "(" + mAppModel.currentVersion + " - " + mAppModel.version + ")",
                        mAppModel.name,
                        mAppModel.version);
            }
            else {
                // Covers first installs and missing versions; the detail reads like "notes(2.0)",
                // or "notes(null)" when version is null.
                AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.InstallApp,
                        mAppModel.name + "(" + mAppModel.version + ")",
                        mAppModel.name,
                        mAppModel.version);
            }
        }
        else {
            // Installation failed, mark app as not yet installed
            DebugLog.d(TAG, mAppModel.name + " did not install successfully");
            AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name, mAppModel.types.contains("app") ? "app" : "component");
            AWContainerApp.mAppListController.appReset(mAppModel.name, mAppModel.types.contains("app") ? "app" : "component");
        }
        // Rebuild Installed App Lists
        AWContainerApp.mAppListController.buildInstalledAppList();

        // The general callback fires before the local-file callback.
        if (mCompleteCallback != null)
            mCompleteCallback.onComplete(succeeded);
        if (mInstallingLocalFile && mLocalInstallCallback != null) {
            mLocalInstallCallback.onComplete(succeeded);
        }
    }

    /**
     * Success with a matching checksum goes on to extraction. A mismatch posts an error dialog
     * when an activity is set and ends the install. A failed download deletes the partial file and
     * resets or fails the app depending on whether it is a component.
     */
    private void handleDownloadComplete(HttpDownloadTask.HttpDownloadResult result) {
        if (result.success) {
            // The comparison ignores letter case. A null mobileZipChecksum makes equalsIgnoreCase
            // return false, which takes the mismatch path.
            if (result.checksum.equalsIgnoreCase(mAppModel.mobileZipChecksum)) {
                installTheApp();
            }
            else {
                if (mActivity != null) {
                    mActivity.postErrorDialog(R.string.app_error_download_checksum, null, null);
                }
                DebugLog.d(TAG, "Checksum error on: " + mAppModel.name);
                // When a callback is set, the install is ended and the app reset, and the callback
                // is notified. handleAppInstalled, which also removes folders, runs only when no
                // callback is set.
                if (mCompleteCallback != null) {
                    mAppModel.installInProgress = false;
                    AWContainerApp.mAppListController.appReset(mAppModel.name);
                    mCompleteCallback.onComplete(false);
                }
                else
                    handleAppInstalled(false);
            }
        }
        else {
            // The download failed, so the possibly partial mobile.zip is deleted first, and a
            // retry fetches it again instead of reusing it.
            cleanUpDownload();
            mAppModel.installInProgress = false;
            // Non-components are only reset and the callback told. Components go through
            // handleAppInstalled(false), which also removes their folders and rebuilds the
            // installed list.
            if (!mAppModel.types.contains("component")) {
                // Restore app to not installed status
                AWContainerApp.mAppListController.appReset(mAppModel.name);
                if (mCompleteCallback != null)
                    mCompleteCallback.onComplete(false);
            }
            else {
                handleAppInstalled(false);
            }
            // The error dialog is posted only for non-components, and only after the reset and
            // callback above.
            if (!mAppModel.types.contains("component") && mActivity != null) {
                mActivity.postErrorDialog(R.string.app_error_download_fail, null, null);
            }
        }
    }

    /**
     * Without a "name" key nothing is installed and the given completeCallback is not called; only
     * a callback kept from an earlier local install on this instance is told of the failure.
     * Missing "type" and "displayName" are filled into the caller's map, type defaulting to "app"
     * and displayName to the name.
     */
    public void installLocalApp(HashMap<String, String> params, LocalFileInstallCompleteCallback completeCallback) {
        // A name is required
        if (!params.containsKey("name")) {
            if (mInstallingLocalFile && mLocalInstallCallback != null) {
                mLocalInstallCallback.onComplete(false);
            }
            return;
        }
        mLocalInstallCallback = completeCallback;
        mInstallingLocalFile = true;
        if (!params.containsKey("type")) {
            params.put("type", "app");
        }
        if (!params.containsKey("displayName")) {
            params.put("displayName", params.get("name"));
        }

        // Each map entry becomes a string property of the JSON the model is built from.
        JSONObject appJSON = new JSONObject(params);
        mAppModel = new AppDataModel(appJSON);

        if (mAppModel.types.contains("app")) {
            // Only app-typed models are added to the apps map; a local component is installed
            // without being listed in either map.
            AWContainerApp.mAppsListData.put(mAppModel.name, mAppModel);
        }

        installTheApp();
    }

    /**
     * Returns false only when the model cannot be turned into JSON; then no task starts and no
     * callback fires. True means only that the background task was started.
     */
    private boolean installTheApp() {
        // Ensure all old files are deleted in case of updating existing app
        // and delete any old data as well
        String type = mAppModel.types.contains("app") ? "app" : "component";
        // Old folders and data are removed before extraction, so files from an earlier version do
        // not survive an update.
        AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name, type);
        AWContainerApp.mFileManager.removeAppDataFolder(mAppModel.name);

        AppInstaller installer = new AppInstaller();
        boolean result = true;
        try {
            installer.execute(mAppModel.name, type, mAppModel.toJSONStr());
        } catch (JSONException e) {
            DebugLog.d(TAG, "Unable to get app model JSON", e);
            result = false;
        }
        return result;
    }

    private void handleInstallComplete(boolean success) {
        handleAppInstalled(success);
    }

    /**
     * Deletes the downloaded archive for the current model's name if present; a failed delete is
     * ignored.
     */
    private void cleanUpDownload() {
        // Remove the downloaded mobile.zip file so that a new download will occur if retried
        File downloadedFile = AWContainerApp.mFileManager.getAppDownloadFile(mAppModel.name);
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }

    }

    /**
     * Background install task. Its parameters are the name, the type and the model JSON. Progress
     * comes as (value, total) pairs, and its Boolean result goes to handleInstallComplete on the
     * UI thread.
     */
    private class AppInstaller extends AsyncTask <String, Long,  Boolean> {

        @Override
        protected void onPostExecute(Boolean success) {
            handleInstallComplete(success);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Pairs with total 1 carry a ready percentage, as in (95, 1) or (100, 1). Larger
            // totals carry extracted bytes against the archive length: 300 of 1000 gives round(300
            // * 20 / 2000) + 75 = 78. Extracted bytes are uncompressed and can exceed the archive
            // length, so the result is clamped to 95.
            int result;
            // A missing value or a non-positive total is dropped before any division.
            if (values[0] == null || values[1] == null || values[1] <= 0)
                return;

            // values[1] > 1 means byte counts from extraction, otherwise values[0] is already a percentage
            if (values[1] > 1) {
                // Extraction progress is mapped after the download phase
                int percent = Math.round(values[0] * (float)(UNZIP_PHASE_PERCENT - DOWNLOAD_PHASE_PERCENT) / (values[1] * 2)) + DOWNLOAD_PHASE_PERCENT;
                if (percent > UNZIP_PHASE_PERCENT)
                    percent = UNZIP_PHASE_PERCENT;
                result = percent;
            }
            else
                result = values[0].intValue();

            updateViewOnProgress(result);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = true;
            try {
                AWContainerApp.mFileManager.createFoldersForApp(strings[0], strings[1]);
                extractFilesFromAppArchive(strings[0], strings[1]);

                publishProgress( (long)UNZIP_PHASE_PERCENT, 1L);

                // Copy client asset files and cordova required files to contents folder
                copyClientWebAssets(strings[0], strings[1]);
                saveAppCacheFile(strings[0], strings[1], strings[2]);

                // Finished
                publishProgress(100L, 1L);
            }
            catch (Exception e) {
                // An IOException is logged twice, first by its specific type and then by the
                // generic line below.
                if (e instanceof FileNotFoundException)
                    DebugLog.d(TAG, "Zip extraction File error: " + e.getMessage());
                else if (e instanceof IOException)
                    DebugLog.d(TAG, "Zip extraction IO error:" + e.getMessage());
                DebugLog.d(TAG, "Zip extraction IO error:" + e.getLocalizedMessage());
                result = false;
            }
            return result;
        }

        /**
         * Extracts mobile.zip into the app or component contents folder. It skips entries whose
         * names contain "..", creates directories as needed, and streams each file entry out. I/O
         * errors are logged and rethrown, so doInBackground fails.
         */
        private void extractFilesFromAppArchive(String name, String type) throws IOException {

            File zipFile = AWContainerApp.mFileManager.getAppDownloadFile(name);
            // The compressed archive length, used as the progress total.
            long totalBytes = zipFile.length();
            FileInputStream inFile = null;
            ZipInputStream zipFileStream = null;
            FileOutputStream outFile = null;

            byte[] buf= new byte[READ_BUF_SIZE];
            long totalBytesRead = 0;
            int bytesRead;

            String contentsFolder = type.equalsIgnoreCase("app") ? AWContainerApp.mFileManager.getAppContentsFolderPath(name) : AWContainerApp.mFileManager.getComponentContentsFolderPath(name);

            // I/O errors in the entry loop, including a failed directory creation, are logged
            // below and thrown on, so the install fails.
            try {
                inFile = new FileInputStream(zipFile);
                zipFileStream = new ZipInputStream(inFile);

                ZipEntry zipEntry;
                while ((zipEntry = zipFileStream.getNextEntry()) != null) {

                    // Don't allow use of .. as it is known to escape from target directory
                    // For example, something like "../../../../../../../../../data/data/com.weldero.decasit/files/foo.txt"
                    if (zipEntry.getName().contains(".."))
                        continue;

                    File targetFile = new File(contentsFolder, zipEntry.getName());
                    // A directory entry is itself the folder to create; a file entry needs its
                    // parent folder.
                    File targetDir = zipEntry.isDirectory() ? targetFile : targetFile.getParentFile();
                    // The isDirectory test comes first because mkdirs returns false for a folder
                    // that already exists, which would otherwise be treated as a failure.
                    if( !targetDir.isDirectory() && !targetDir.mkdirs() )
                        throw new FileNotFoundException("Failed to create directory: " + targetDir.getAbsolutePath());
                    if(zipEntry.isDirectory())
                        continue;

                    try {
                        outFile = new FileOutputStream(targetFile);
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the whole archive, so this loop copies exactly one file.
                        while (( bytesRead = zipFileStream.read(buf)) != -1) {
                            outFile.write(buf, 0, bytesRead);

                            totalBytesRead += bytesRead;
                        }
                    }
                    catch (IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                        throw e;
                    }
                    finally {
                        if (outFile != null) {
                            outFile.close();
                        }
                    }
                    // Progress is published once per extracted entry
                    publishProgress(totalBytesRead, totalBytes);
                }
            }
            catch (IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
                throw e;
            }
            finally {
                if (inFile != null) {
                    inFile.close();
                }
                if (zipFileStream != null) {
                    zipFileStream.close();
                }
            }
            return;
        }


        /**
         * Copies six fixed files from the assets "www" folder over any files of the same name from
         * the archive, since FileOutputStream truncates. It then unpacks the bundled plugins. A
         * missing asset throws and fails the install.
         */
        private void copyClientWebAssets(String name, String type) throws IOException {
            AssetManager mgr = AWContainerApp.Application.getAssets();

            String appContentsFolder = type.equalsIgnoreCase("app") ? AWContainerApp.mFileManager.getAppContentsFolderPath(name) : AWContainerApp.mFileManager.getComponentContentsFolderPath(name);

            String[] fileList = {"appworks.min.js", "appworks.js", "appworks.js.map",  "appworks.min.js.map", "cordova.js", "cordova_plugins.js"};

            for (String filename : fileList) {
                copyAssetToFile(mgr, "www/" + filename, appContentsFolder + "/" + filename);
            }
            unzipCordovaPluginsToFolder(mgr, "plugins.zip", appContentsFolder);
            return;
        }

        /**
         * The result of mkdirs is ignored, so a folder that cannot be created shows up only when a
         * file is later written into it.
         */
        private void createFolder(String path) {
            new File(path).mkdirs();
        }

        /**
         * Try-with-resources closes both streams even when a read or write throws, and the loop
         * stops when read returns a negative count at end of stream.
         */
        private void copyAssetToFile(AssetManager mgr, String assetName, String fileName) throws IOException {
            try (InputStream from = mgr.open(assetName);
                 FileOutputStream outFile = new FileOutputStream(fileName))
            {
                byte[] buffer = new byte[READ_BUF_SIZE];
                for(;;)
                {
                    int read = from.read(buffer);
                    if(read < 0)
                        break;
                    outFile.write(buffer, 0, read);
                }
                outFile.flush();
            }
        }

        /**
         * An asset path whose list is not empty is treated as a folder and copied recursively;
         * anything else is copied as a single file.
         */
        private void copyAssetsToFolder(AssetManager assetManager, String assetsFolder, String folder) throws IOException {
            String [] fileList = assetManager.list(assetsFolder);

            for(String f : fileList) {
                if ( assetManager.list(assetsFolder + "/" + f).length > 0) {
                    createFolder(folder + "/" + f);
                    copyAssetsToFolder(assetManager, assetsFolder + "/" + f, folder + "/" + f);
                }
                else
                    copyAssetToFile(assetManager, assetsFolder + "/" + f, folder + "/" + f);
            };
        }

        /**
         * Deletes any old plugins folder and stale zip copy, copies plugins.zip from assets into
         * the folder, and extracts it with the same ".." and directory rules as the app archive.
         * The copy is deleted afterwards. I/O errors during extraction are only logged, so the
         * install goes on. A failure copying the zip from assets, or while closing streams, is
         * thrown.
         */
        private boolean unzipCordovaPluginsToFolder(AssetManager assetManager, String cordovaPluginsZipFilename, String folder) throws IOException {
            InputStream inFile = null;
            FileOutputStream outFile = null;
            ZipInputStream zipFileStream = null;

            // Starts as the plugins folder to clear, then is reused below as each entry's target
            // directory.
            File target = new File(folder + "/plugins");
            String filename = folder + "/" + cordovaPluginsZipFilename;
            File targetFile = new File(filename);
            if (target.exists()) {
                // Remove old plugins folder before extracting new files
                AWContainerApp.mFileManager.deleteFileOrFolder(target);
            }
            // delete target zip if exists in case is bad
            if (targetFile.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(targetFile);
            }
            copyAssetToFile(assetManager, "www/" + cordovaPluginsZipFilename, filename);

            byte[] buf= new byte[READ_BUF_SIZE];

            // Length of the copied zip, which must exist by now, so the progress total is known
            // before extraction.
            long totalBytes = targetFile.length();
            long totalBytesRead = 0;
            try {
                inFile = new FileInputStream(targetFile);
                zipFileStream = new ZipInputStream(inFile);

                ZipEntry zipEntry;
                while ((zipEntry = zipFileStream.getNextEntry()) != null) {

                    // Don't allow use of .. as it is known to escape from target directory
                    // For example, something like "../../../../../../../../../data/data/com.weldero.decasit/files/foo.txt"
                    if (zipEntry.getName().contains(".."))
                        continue;

                    File entryFile = new File(folder, zipEntry.getName());
                    target = zipEntry.isDirectory() ? entryFile : entryFile.getParentFile();
                    if( !target.isDirectory() && !target.mkdirs() )
                        throw new FileNotFoundException("Failed to create directory: " + target.getAbsolutePath());
                    if(zipEntry.isDirectory())
                        continue;

                    try {
                        outFile = new FileOutputStream(entryFile);
                        int bytesRead;
                        while (( bytesRead = zipFileStream.read(buf)) != -1) {
                            outFile.write(buf, 0, bytesRead);

                            totalBytesRead += bytesRead;
                        }
                    }
                    catch (IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                        throw e;
                    }
                    finally {
                        if (outFile != null) {
                            outFile.close();
                        }
                    }
                    // These byte pairs fall in the 75–95 band of onProgressUpdate, as the app
                    // archive's do.
                    publishProgress(totalBytesRead, totalBytes);
                }
            }
            catch (IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
            finally {
                if (inFile != null) {
                    inFile.close();
                }
                if (zipFileStream != null) {
                    zipFileStream.close();
                }
            }
            // Remove the copied plugins zip
            if (targetFile.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(targetFile);
            }
            return true; // assume success unless error thrown
        }

        /**
         * Writes the model JSON as UTF-8 to the app or component cache path, replacing any earlier
         * file. It runs last in doInBackground, so the file is written only after extraction and
         * asset copying succeed.
         */
        private void saveAppCacheFile(String name, String type, String modelInfoStr) throws IOException {
            FileOutputStream fOut = null;

            String appCacheFile = type.equalsIgnoreCase("app") ? AWContainerApp.mFileManager.getAppCacheFilePath(name) : AWContainerApp.mFileManager.getComponentCacheFilePath(name);
            try {
                fOut = new FileOutputStream(appCacheFile);
                fOut.write(modelInfoStr.getBytes(StandardCharsets.UTF_8));
            } finally {
                if (fOut != null) {
                    fOut.close();
                }
            }
        }

    }

    /**
     * Called from the download callback and from AppInstaller.onProgressUpdate; the list
     * controller gets the app name and the mapped percentage.
     */
    private void updateViewOnProgress(int percent) {
        // Only update if not part of another install (like a component),
        // and not in local file mode
        if (!mAppModel.types.contains("component") && !mInstallingLocalFile) {
            AWContainerApp.mAppListController.appInstallProgress(mAppModel.name, percent);
        }
    }
}
