/*
 * Installs apps bundled as zip assets under "defaultApps", named "<name>_<version>.zip", and
 * compares their version with the gateway's copy. isDefaultAppAvailable or getDefaultAppVersion
 * must run first, since they set the name, version and file name that compareVersions and
 * installDefaultApp read. compareVersions answers through defaultInstallVersionCallback after an
 * asynchronous GET. installDefaultApp copies the asset into a fresh "extract" folder, unzips it,
 * reads app.properties, copies the inner mobile.zip to the app's download file and hands the
 * properties to AppInstallController, then deletes the folder.
 */
package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAppInstaller {
  private static final String TAG = "DefaultAppInstaller";

  /**
   * Gets the result of compareVersions: useRemote or useLocal from the version comparison, or
   * error when the gateway version cannot be read.
   */
  public interface defaultInstallVersionCallback {
    void useRemote();
    void useLocal();
    void error(ErrorCode errorCode);
  }

  /**
   * Gets the result of installDefaultApp; complete or error is called after the extract folder has
   * been removed.
   */
  public interface defaultInstallerCallback {
    void appInstalled(String appName);
    void error(ErrorCode errorCode);
    void complete();
  }

  public enum ErrorCode {
    GATEWAY_VERSION_NOT_AVAILABLE,
    INSTALLATION_ERROR,
  }

  private defaultInstallVersionCallback mDefaultInstallerVersionCallback = null;
  private defaultInstallerCallback mDefaultInstallerCallback = null;

  private static final String defaultAppDirectory ="defaultApps";

  /**
   * Set by isDefaultAppAvailable and getDefaultAppVersion and kept between calls; the URL, version
   * comparison and install steps all read them.
   */
  private String mAppName = null;
  private String mVersion = null;
  private String mFilename = null;
  private File mExtractFolder = null;
  private ServerController mServerController = new ServerController();

  private static final String EMPTY_STRING = "";
  private static final String PROPERTIES_KEY_VALUE_DELIMITER = "=";
  /**
   * A 16 KiB buffer size used for the asset copy, the zip entry writes and the mobile.zip copy.
   */
  private static final int READ_BUF_SIZE = (1024 * 16);

  public Boolean isDefaultAppAvailable(String appName) {
    String[] apps = getAllDefaultApps();
    for (int i = 0; i < apps.length; i++) {
      // For example "mail_1.2.zip" splits into "mail" and "1.2.zip", giving name "mail", version
      // "1.2" and that file name. Names of one character never match, and when several assets
      // match, the last one in the list wins.
      String[] parts = apps[i].split("_");
      if (parts[0].length() > 1 && parts[0].equals(appName)) {
        mAppName = parts[0];
        mVersion = parts[1].replace(".zip", "");
        mFilename = apps[i];
      }
    }

    if (mVersion != null){
      return true;
    } else {
      return false;
    }
  }

  /**
   * Uses the same matching as isDefaultAppAvailable and returns null while no call has found a
   * match.
   */
  public String getDefaultAppVersion(String appName) {
    String[] apps = getAllDefaultApps();
    for (int i = 0; i < apps.length; i++) {
      String[] parts = apps[i].split("_");
      if (parts[0].length() > 1 && parts[0].equals(appName)) {
        mAppName = parts[0];
        mVersion = parts[1].replace(".zip", "");
        mFilename = apps[i];
      }
    }
    return mVersion;
  }

  private String[] getAllDefaultApps() {
    AssetManager am = AWContainerApp.Application.getAssets();
    // If listing the assets fails, the empty array is returned, so no default app is found.
    String[] apps = new String[0];
    try {
      apps = am.list(defaultAppDirectory);
    } catch (IOException e) {
      DebugLog.d(TAG, e.getLocalizedMessage());
    }

    return apps;
  }

  public void compareVersions(defaultInstallVersionCallback callback) {
    mDefaultInstallerVersionCallback = callback;

    requestGatewayAppData();
  }

  private void requestGatewayAppData()
  {
  	try
    {
      String[] urlParts = {mServerController.getServer(), "/v3/admin/apps/{appname}"};

      // The {appname} placeholder is replaced with mAppName, so for "mail" the path
      // "/v3/admin/apps/mail" is appended to the server address.
      urlParts[urlParts.length-1] = urlParts[urlParts.length-1].replace("{appname}", mAppName);

      HttpRequestTask httpRequestTask = new HttpRequestTask();
      httpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
        @Override
        public void OnComplete(HttpRequestResult result) {
          handleAppResponse(result);
        }
      });
      // Sends a GET with the session's token; the reply arrives later in handleAppResponse through
      // the callback.
      httpRequestTask.execute(TextUtils.join(EMPTY_STRING, urlParts),
          "GET", EMPTY_STRING,
          EMPTY_STRING, AWContainerApp.mSessionController.getOtagToken(), EMPTY_STRING);

    }
    catch ( Exception e)
    {
      // When the request cannot be started, the error is only logged and the version callback is
      // not called.
      DebugLog.d(TAG, "Unable to load app list:", e);
    }
  }

  /**
   * Each outcome calls one method of the version callback: a viewable gateway app leads to a
   * version comparison, while a missing body, an app that is not viewable or a parse failure all
   * report GATEWAY_VERSION_NOT_AVAILABLE.
   */
  public void handleAppResponse(HttpRequestResult result) {
    try {
      if (result.hasResponseBody()) {
        // Get the remote app version
        JSONObject responseBody = new JSONObject(result.getResponseBody());

        AppDataModel app = new AppDataModel(responseBody);
        // When the gateway app is not viewable, its version is not available.
        if (app.isViewable()) {
          // useRemote is chosen when AppCompareHelper.isNewerVersion returns true for the gateway
          // version against the bundled mVersion, and useLocal otherwise.
          if (AppCompareHelper.isNewerVersion(app.version, mVersion)) {
            mDefaultInstallerVersionCallback.useRemote();
          } else {
            mDefaultInstallerVersionCallback.useLocal();
          }
        } else {
          mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
        }
      } else {
        mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
      }
    } catch (JSONException e) {
      DebugLog.d(TAG, e.getLocalizedMessage());
      mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
    } catch (Exception expt) {
      DebugLog.d(TAG, "No app list data received.", expt);
      mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
    }
  }

  /**
   * The steps run in order because each one reads files the previous one wrote. Failures while
   * copying the asset or unzipping are only logged, and only a failure copying mobile.zip stops
   * the install before AppInstallController is used.
   */
  public void installDefaultApp(defaultInstallerCallback callback) {
    mDefaultInstallerCallback = callback;
    //Prepare for install by copying the application zip to the extract folder
    prepareForExtraction();

    //Unzip the application zip
    unzipAppZip();

    //Get properties and add needed fields
    HashMap<String, String> properties = getProperties(new File(mExtractFolder, "app.properties"));
    // These values replace any from app.properties, so the app is recorded as enabled, installed
    // and deployed under the bundled name.
    properties.put("name", mAppName);
    properties.put("isEnabled", "true");
    properties.put("isInstalled", "true");
    properties.put("deleted", "false");
    properties.put("deploymentState", "DEPLOYED");
    properties.put("mobileZipChecksum", "1234567abcde"); //Placeholder checksum
    //Copy the extracted mobile.zip to the app download file
    boolean error = false;
    try {
      prepareMobileZip();
    } catch(IOException e) {
      DebugLog.e(TAG, e.getLocalizedMessage());
      error = true;
    }

    if (!error) {
      //Install default application
      AppInstallController installer = new AppInstallController();
      installer.installLocalApp(properties, new AppInstallController.LocalFileInstallCompleteCallback() {
        @Override
        public void onComplete(boolean result) {
          // The extract folder is removed before the callback in both outcomes.
          cleanup(mExtractFolder);
          if (result) {
            mDefaultInstallerCallback.complete();
          } else {
            mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
          }
        }
      });
    } else {
      cleanup(mExtractFolder);
      mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
    }
  }

  /**
   * Any IOException here reaches installDefaultApp, which then reports INSTALLATION_ERROR without
   * running the installer.
   */
  private void prepareMobileZip() throws IOException{
    File extractedMobileZip = new File(mExtractFolder, "mobile.zip");
    File mobileZip = AWContainerApp.mFileManager.getAppDownloadFile(mAppName);
    try (InputStream is = new FileInputStream(extractedMobileZip);
         FileOutputStream os = new FileOutputStream(mobileZip)) {
      int count;
      byte buffer[] = new byte[READ_BUF_SIZE];

      // read returns -1 at the end of the stream, which ends the loop; a count of zero writes
      // nothing.
      while ((count = is.read(buffer)) >= 0) {
        os.write(buffer, 0, count);
      }
    }
  }

  private void prepareForExtraction() {
    //Create or open extractFolder
    File baseFolder = AWContainerApp.mFileManager.getBaseFolder();
    mExtractFolder = new File(baseFolder, "extract");
    // Each install starts from a fresh extract folder: an earlier one is removed with its
    // contents. If mkdir fails because the folder still exists, it is only logged.
    if (mExtractFolder.canRead()) {
      AWContainerApp.mFileManager.deleteFileOrFolder(mExtractFolder);
      if (mExtractFolder.exists()) {
        DebugLog.d(TAG, "Failed to delete extract folder");
      }
    }

    // mkdir also returns false when the folder is still there after a failed delete; either way
    // the failure is only logged.
    if (!mExtractFolder.mkdir()) {

      DebugLog.d(TAG, "Failed to create extract folder");
    }

    // Copy the asset zip to the extract folder.
    try {
      // A failed copy is only logged; the unzip step then finds no zip file and extracts nothing.
      copyAssetFile();
    } catch (IOException e) {
      DebugLog.e(TAG, e.getLocalizedMessage());
    }
  }

  /**
   * Returns false when the copied zip is missing or extractFiles throws.
   */
  private boolean unzipAppZip() {
    boolean unzipped = false;
    try {
      unzipped=extractFiles(new File(mExtractFolder, mFilename), mExtractFolder);
    } catch (IOException e) {
      DebugLog.e(TAG, e.getLocalizedMessage());
    }
    return unzipped;
  }

  private void copyAssetFile() throws
      IOException {
    AssetManager am = AWContainerApp.Application.getAssets();

    // Copy the asset zip to the extract folder.
    try (InputStream is = am.open(
        defaultAppDirectory + "/" + mFilename);
         FileOutputStream os = new FileOutputStream(
             mExtractFolder + "/" + mFilename)) {
      int count;
      byte buffer[] = new byte[READ_BUF_SIZE];

      while ((count = is.read(buffer)) >= 0) {
        os.write(buffer, 0, count);
      }
    }
  }

  /**
   * The result becomes true once the zip file exists, even if later entries fail. Entries whose
   * names contain ".." are skipped.
   */
  private boolean extractFiles(File zipFile, File targetDirectory)
      throws IOException {
    boolean extracted = false;

    if (zipFile.exists() && zipFile.isFile()) {
      if (!targetDirectory.canRead()) {
        if (!targetDirectory.mkdirs()) {
          DebugLog.d(TAG, "Failed to create extract folders");
        }
      }

      extracted = true;

      byte buffer[] = new byte[READ_BUF_SIZE];

      FileInputStream fileInputStream = null;
      ZipInputStream zipInputStream = null;
      try {
        fileInputStream = new FileInputStream(zipFile);
        zipInputStream = new ZipInputStream(fileInputStream);
        ZipEntry zipEntry = null;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
          if (zipEntry.getName().contains("..")) {
            continue;
          }

          File entryFile = new File(targetDirectory, zipEntry.getName());
          // A directory entry creates itself and a file entry creates its parent, so zips without
          // separate directory entries still extract.
          File entryDirectory = zipEntry.isDirectory() ? entryFile : entryFile.getParentFile();
          if (entryDirectory.isDirectory() || entryDirectory.mkdirs()) {
            if (zipEntry.isDirectory()) {
              continue;
            }

            FileOutputStream fileOutputStream;
            try {
              fileOutputStream = new FileOutputStream(entryFile);
            } catch (IOException e) {
              Log.d(TAG, e.getLocalizedMessage());
              continue;
            }
            try {
              int n;
              while ((n = zipInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, n);
              }
            } catch (IOException e) {
              Log.d(TAG, e.getLocalizedMessage());
            } finally {
              fileOutputStream.close();
            }

            continue;
          }

          // Reached only when the directory could neither be found nor created; the throw is
          // caught below and logged, which ends extraction while the result stays true.
          throw new FileNotFoundException("Failed to create directory: " + entryDirectory.getAbsolutePath());
        }
      } catch (IOException e) {
        Log.d(TAG, e.getLocalizedMessage());

      } finally {
        if (fileInputStream != null) {
          fileInputStream.close();
        }

        if (zipInputStream != null) {
          zipInputStream.close();
        }
      }
    }

    return extracted;
  }

  private void cleanup(File folder) {
    if (folder.canRead()) {
      // The folder holds the copied zip and the unzipped files, so it is removed with its contents.
      AWContainerApp.mFileManager.deleteFileOrFolder(folder);
      if (folder.exists()) {
        DebugLog.d(TAG, "Failed to cleanup extract folder");
      }
    }
  }

  /**
   * A missing or unreadable file gives an empty map, so installDefaultApp then holds only the
   * fields it adds itself.
   */
  private HashMap<String, String> getProperties(File file) {
    HashMap<String, String> properties = new HashMap<String, String>();

    if (!file.canRead()) {
      return properties;
    } else {
      return getHashMapFromLines(getLinesFromFile(file));
    }
  }

  private ArrayList<String> getLinesFromFile(File file) {
    ArrayList<String> lines = new ArrayList<String>();
    try (FileInputStream inputStream = new FileInputStream(file);
         BufferedReader reader = new BufferedReader(
             new InputStreamReader(inputStream, StandardCharsets.UTF_8));) {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } catch (IOException e) {
      DebugLog.e(TAG, e.getLocalizedMessage());
    }
    return lines;
  }

  public HashMap<String, String> getHashMapFromLines(ArrayList<String> lines) {
    HashMap<String, String> hashMap = new HashMap<String, String>();

    for(String line : lines) {
      // For example "version = 1.2" gives key "version" and value "1.2", while "key" or "key="
      // give one part because split drops trailing empty strings, so the key maps to an empty
      // string.
      String[] parts = line.split(PROPERTIES_KEY_VALUE_DELIMITER);
      if (parts.length > 1) { // Key and value
        hashMap.put(parts[0].trim(), parts[1].trim());
      } else if (parts.length == 1) { // Key without a value
        hashMap.put(parts[0].trim(), EMPTY_STRING);
      }
    }

    return hashMap;
  }
}
