/*
 * Resolves storage paths: a shared Documents folder on external storage, and a per-app data folder
 * from the app's file manager.
 */
package com.weldero.mobile.android.helpers;

import android.os.Environment;

import com.weldero.mobile.android.AWContainerApp;

import java.io.File;

public class CommonAccess {

    public static String getSharedAccessLocation()
    {
        File sharedFolder = null;
        String state = Environment.getExternalStorageState();

        // Without mounted external storage the folder stays null and the caller gets null, so
        // callers must check the result.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            sharedFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (!sharedFolder.exists()) {
                sharedFolder.mkdirs();
            }
        }

        if(sharedFolder != null)
            return sharedFolder.getPath();

        return null;

    }

    public static String getFileStorageLocationForApp(String appName)
    {
        return AWContainerApp.mFileManager.getAppDataFolderPath(appName);
    }

}
