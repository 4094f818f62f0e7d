/*
 * A lazily created singleton that lays out and uses the app's storage tree under "appworks" in the
 * app's internal files directory. The tree holds downloads, notifications, icons, app_data and
 * applications/apps and applications/components, and each app or component folder holds a webapp
 * contents folder and an app_cache.json. Paths are built from
 * AWContainerApp.Application.getFilesDir(), so that application must be set before getInstance is
 * called. Cache files are written from the in-memory AWContainerApp.mAppsListData and
 * mNotificationsData maps and read back as UTF-8 text, and the aggregate app and component caches
 * are rebuilt by scanning the folders. Icons are downloaded asynchronously through
 * HttpDownloadTask, and the outcome is reported through FileOpCallback.
 */
package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager
{
	private static final String TAG = "FileManager";

	/**
	 * Relative paths, resolved against the internal files directory by selectFile or by the
	 * TextUtils.join path builders.
	 */
	private static final String DOWNLOAD_FOLDER = "appworks/downloads";
	private static final String NOTIFICATIONS_FOLDER = "appworks/notifications";
	private static final String APPLICATIONS_FOLDER = "appworks/applications";
	private static final String APP_LIST_FOLDER = "appworks/applications/apps";
	private static final String COMPONENTS_LIST_FOLDER = "appworks/applications/components";
	/**
	 * Name of the contents folder nested inside each app or component folder.
	 */
	private static final String CONTENTS_SUBFOLDER = "webapp";
	private static final String ICONS_FOLDER = "appworks/icons";
	/**
	 * Inserted before the extension, so the thumbnail for "demo" is icons/demo_thumb.png.
	 */
	private static final String ICON_THUMBNAIL_SUFFIX = "_thumb";
	private static final String APPS_CACHE_FILE = "appworks/applications/apps_cache.json";
	private static final String COMPONENTS_CACHE_FILE = "appworks/applications/components_cache.json";
	private static final String NOTIFICATIONS_CACHE_FILE = "appworks/notifications.json";
	private static final String BASE_FOLDER = "appworks";
	private static final String DATA_FILES_FOLDER = "appworks/app_data";
	/**
	 * Per-app or per-component cache file inside that item's folder under apps or components.
	 */
	private static final String APP_CACHE_FILENAME = "app_cache.json";

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile FileManager mInstance;
	private final static int READ_BUF_SIZE = 4*1024;

	/**
	 * Construction builds the folder tree, so any caller of getInstance finds the folders present.
	 */
	private FileManager()
	{
		createFolders();
	}
	
	/**
	 * Deletes everything under appworks, caches and app data included, then rebuilds the empty
	 * tree.
	 */
	public void resetFileSystem()
	{
		deleteFileOrFolder(getBaseFolder());
		createFolders();
	}

	/**
	 * mkdir creates only the last path segment, so each parent must come before its children: base
	 * first, then applications, then apps and components.
	 */
	public void createFolders()
	{
		File base = getBaseFolder();
		if(!base.exists())
			base.mkdir();
		
		File apps = getApplicationsFolder();
		if(!apps.exists())
			apps.mkdir();
		
		File appslist = getAppListFolder();
		if(!appslist.exists())
			appslist.mkdir();

		File compslist = getComponentsListFolder();
		if(!compslist.exists())
			compslist.mkdir();
		
		File download = getDownloadFolder();
		if(!download.exists())
			download.mkdir();

		File notif = getNotificationFolder();
		if(!notif.exists())
			notif.mkdir();

		File cache = getIconCacheFolder();
		if(!cache.exists())
			cache.mkdir();

		File dataFiles = getDataFilesFolder();
		if(!dataFiles.exists())
			dataFiles.mkdir();
	}

	public static FileManager getInstance()
	{
		// The outer check skips locking once the instance exists. The inner check, done under the
		// lock, stops two racing threads from both constructing one.
		if(mInstance == null)
			synchronized (FileManager.class)
			{
				if(mInstance == null)
					mInstance = new FileManager();
			}
		return mInstance;
	}
	
	public File getBaseFolder()
	{
		return selectFile(BASE_FOLDER);
	}

	public File getDownloadFolder()
	{
		return selectFile(DOWNLOAD_FOLDER);
	}

	public File getNotificationFolder()
	{
		return selectFile(NOTIFICATIONS_FOLDER);
	}

	public File getApplicationsFolder()
	{
		return selectFile(APPLICATIONS_FOLDER);
	}

	public File getAppListFolder()
	{
		return selectFile(APP_LIST_FOLDER);
	}

	public File getComponentsListFolder() { return selectFile(COMPONENTS_LIST_FOLDER); }

	public File getIconCacheFolder() { return selectFile(ICONS_FOLDER); }

	public File getAppsCacheFile() { return selectFile(APPS_CACHE_FILE); }
	public File getComponentsCacheFile() { return selectFile(COMPONENTS_CACHE_FILE); }
	public File getNotificationsCacheFile() { return selectFile(NOTIFICATIONS_CACHE_FILE); }

	public File getAppCacheFile(String appName)
	{
		return new File(getAppCacheFilePath(appName));
	}

	/**
	 * True only when the folder existed and a delete was attempted; whether the delete succeeded
	 * is not checked.
	 */
	public boolean removeAppDataFolder(String packageName)
	{
		if(packageName != null)
		{
			File dataFolder = getAppDataFolder(packageName);
			if(dataFolder != null)
			{
				if(dataFolder.exists() == true)
				{
					deleteFileOrFolder(dataFolder);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when the folder was missing and mkdirs was called. mkdirs creates any missing
	 * parents, and an existing folder gives false.
	 */
	public boolean createAppDataFolder(String packageName)
	{
		if(packageName != null)
		{
			File dataFolder = getAppDataFolder(packageName);
			if(dataFolder != null)
			{
				if(dataFolder.exists() == false)
				{
					dataFolder.mkdirs();
					return true;
				}
			}
		}
		return false;
	}

	public File getDataFilesFolder(){return selectFile(DATA_FILES_FOLDER);}

	public File getAppDataFolder(String appName)
	{
		return new File(getAppDataFolderPath(appName));
	}

	/**
	 * The name passes through encodeAppName unchanged, so "demo" maps to
	 * <filesDir>/appworks/app_data/demo.
	 */
	public String getAppDataFolderPath(String appName)
	{
		return getAppDataFolderPathEncoded(encodeAppName(appName));
	}

	private String encodeAppName(String appName)
	{
		return appName;
	}

	private String getAppDataFolderPathEncoded(String appNameEncoded){
		return TextUtils.join("/", new String[]{AWContainerApp.Application.getFilesDir().toString(), DATA_FILES_FOLDER, appNameEncoded});
	}

	public String getAppDataFilePath(String appName, String filename)
	{
		return TextUtils.join("/", new String[] { getAppDataFolderPath(appName), filename });
	}

	/**
	 * Returns the relative path, not an absolute one.
	 */
	public static String getDocProviderRoot()
	{
		return DATA_FILES_FOLDER;
	}

	public File getAppDataFile(String appName, String filename)
	{
		return new File(getAppDataFilePath(appName, filename));
	}

	/**
	 * For "demo", <filesDir>/appworks/applications/apps/demo/app_cache.json.
	 */
	public String getAppCacheFilePath(String appName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), APP_LIST_FOLDER, appName, APP_CACHE_FILENAME});
	}

	public String getAppCacheFileContents(String appName)
	{
		return getTextFileContents(getAppCacheFile(appName));
	}

	public File getComponentCacheFile(String compName)
	{
		return new File(getComponentCacheFilePath(compName));
	}

	public String getComponentCacheFilePath(String compName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), COMPONENTS_LIST_FOLDER, compName, APP_CACHE_FILENAME});
	}

	public String getComponentCacheFileContents(String compName) { return getTextFileContents(getComponentCacheFile(compName)); }

	public String getNotificationsFileContents() { return getTextFileContents(getNotificationsCacheFile()); }

	/**
	 * Overwrites the app's cache file with the JSON of its model from mAppsListData.
	 * FileOutputStream does not create directories, so the app's folder must already exist (see
	 * createFoldersForApp).
	 */
	public void saveAppCacheFile(String appName) throws IOException
	{
		AppDataModel app = AWContainerApp.mAppsListData.get(appName);
		JSONObject json = new JSONObject();
		app.toJSONObject(json);
		String path = getAppCacheFilePath(appName);
		try(FileOutputStream fos = new FileOutputStream(path))
		{
			fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
			fos.flush();
		}
	}
	/**
	 * Writes a JSON array by hand, in keySet iteration order. The first flag puts a comma before
	 * every object except the first, and an empty map yields "[]".
	 */
	public void saveNotificationsCacheFile() throws IOException {
		String path = TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), NOTIFICATIONS_CACHE_FILE});
		try(FileOutputStream fos = new FileOutputStream(path))
		{
			Set<Long> keys = AWContainerApp.mNotificationsData.keySet();
			boolean first = true;
			fos.write("[".getBytes(StandardCharsets.UTF_8));
			for(Long key : keys)
			{
				if(!first)
					fos.write(",".getBytes(StandardCharsets.UTF_8));
				NotificationDataModel notification = AWContainerApp.mNotificationsData.get(key);
				JSONObject json = new JSONObject();
				notification.toJSONObject(json);
				fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
				first = false;
			}
			fos.write("]".getBytes(StandardCharsets.UTF_8));
			fos.flush();
		}
	}

	public File getAppFolder(String appName)
	{
		return selectFile(APP_LIST_FOLDER + "/" + appName);
	}

	public File getComponentFolder(String compName)
	{
		return selectFile(COMPONENTS_LIST_FOLDER + "/" + compName);
	}

	public String getAppContentsFolderPath(String appName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), APP_LIST_FOLDER, appName, CONTENTS_SUBFOLDER});
	}

	public String getComponentContentsFolderPath(String compName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), COMPONENTS_LIST_FOLDER, compName, CONTENTS_SUBFOLDER});
	}

	public File getAppContentsFolder(String appName)
	{
		return new File(getAppContentsFolderPath(appName));
	}

	public File getComponentContentsFolder(String compName)
	{
		return new File(getComponentContentsFolderPath(compName));
	}

	public void createFoldersForApp(String appName)
	{
		createFoldersForApp(appName, "app");
	}
	/**
	 * An appType of "app", in any letter case, selects the apps tree, and any other value selects
	 * components. mkdir creates one level only, so the item folder must come before its webapp
	 * folder and relies on createFolders having made the parents. The data folder is always
	 * app_data/<appName>, whatever the type.
	 */
	public void createFoldersForApp(String appName, String appType)
	{
		File folder = appType.equalsIgnoreCase("app") ? getAppFolder(appName) : getComponentFolder(appName);
		if(!folder.exists())
			folder.mkdir();
		File contents = appType.equalsIgnoreCase("app") ? getAppContentsFolder(appName) : getComponentContentsFolder(appName);
		if(!contents.exists())
			contents.mkdir();
		createAppDataFolder(appName);
	}
	
	/**
	 * Same file that getAppDownloadFile returns: downloads/<appName>.zip.
	 */
	public String getAppDownloadPath(String appName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), DOWNLOAD_FOLDER, appName + ".zip"});
	}

	public String getAppFolderPath(String appName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), APP_LIST_FOLDER, appName});
	}

	public String getComponentFolderPath(String compName)
	{
		return TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), COMPONENTS_LIST_FOLDER, compName});
	}
	
	public String getAppsCacheFileContents()
	{
		return getTextFileContents(getAppsCacheFile());
	}

	public String getComponentsCacheFileContents()
	{
		return getTextFileContents(getComponentsCacheFile());
	}

	/**
	 * Returns null when the file cannot be opened or read. A missing file makes FileInputStream
	 * throw, which is caught and logged here instead of propagated.
	 */
	private String getTextFileContents(File txtFile)
	{
		String contents = null;
		try(InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(txtFile), StandardCharsets.UTF_8))
		{
			if(txtFile.exists() == true)
			{
				StringBuilder json = new StringBuilder();
				char[] buff = new char[READ_BUF_SIZE];
				// Appends READ_BUF_SIZE-char chunks until read returns -1.
				while(true)
				{
					int read = inputStreamReader.read(buff);
					if(read < 0)
						break;
					json.append(buff, 0, read);
				}
				contents = json.toString();
			}
		} catch(IOException ex) {
			DebugLog.d(TAG, "Could not read app list cache", ex);
		}
		return contents;
	}

	public boolean hasAppIconFile(String appName)
	{
		File iconImage = getAppIconFile(appName);
		return iconImage.exists();
	}

	/**
	 * Same path that downloadAppIcon saves to.
	 */
	public File getAppIconFile(String appName)
	{
		return selectFile("appworks/icons/" + appName + ".png");
	}

	public File getAppDownloadFile(String appName)
	{
		return selectFile("appworks/downloads/" + appName + ".zip");
	}

	/**
	 * Plain result holder. Until set, it reports failure with no file and no error.
	 */
	public static class FileOpResult
	{
		public boolean success = false;
		public File file = null;
		public String errorString = null;
	}

	public interface FileOpCallback
	{
		void onComplete(FileOpResult result);
	}

	/**
	 * Fetches <server>/<appName>/icon.png into icons/<appName>.png. The Content-Type header is set
	 * before the session's standard headers are added. The result's file is filled in whether or
	 * not the download succeeded, and a null callback discards the result.
	 */
	public void downloadAppIcon(final String appName, final FileOpCallback callback)
	{
		String url = TextUtils.join("/", new String[]{new ServerController().getServer(), appName, "icon.png"});
		String savePath = TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), "appworks/icons", appName +".png"});
		File file = new File(savePath);
		JSONObject headers = new JSONObject();
		try
		{
			headers.put("Content-Type", "image/PNG");
		}
		catch(JSONException e)
		{
			Log.d(TAG, e.getLocalizedMessage());
		}
		AWContainerApp.mSessionController.addStandardHeaders(headers);
		HttpDownloadTask task = new HttpDownloadTask(url, file, headers);
		task.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback()
		{
			@Override
			public void onComplete(HttpDownloadTask.HttpDownloadResult result)
			{
				if(callback != null)
				{
					FileOpResult ret = new FileOpResult();
					ret.success = result.success;
					ret.errorString = result.errorString;
					ret.file = getAppIconFile(appName);
					callback.onComplete(ret);
				}
			}
		});
		task.executeTask();
	}

	public boolean hasAppIconThumbnail(String appName)
	{
		File iconImage = getAppIconThumbnail(appName);
		return iconImage.exists();
	}

	public File getAppIconThumbnail(String appName)
	{
		return selectFile("appworks/icons/" + appName + ICON_THUMBNAIL_SUFFIX + ".png");
	}

	/**
	 * Returns silently on a null image or name. Any exception from compressing, flushing or the
	 * try-with-resources close is caught and logged, so the declared IOException does not reach
	 * the caller.
	 */
	public void createAppIconThumbnail(Bitmap image, String appName) throws IOException
	{
		if(image == null || appName == null)
			return;
		File thumbnailFile = getAppIconThumbnail(appName);
		try(FileOutputStream fos = new FileOutputStream(thumbnailFile))
		{
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		}
		catch(Exception ex)
		{
			DebugLog.d(TAG, "createAppIconThumbnail", ex);
		}
	}
	
	/**
	 * Deletes children before their directory, since delete fails on a non-empty directory. Delete
	 * results are ignored.
	 */
	public void deleteFileOrFolder(File item)
	{
		if(item.isDirectory())
		{
			File[] children = item.listFiles();
			for(File cfile : children)
			{
				deleteFileOrFolder(cfile);
			}
		}
		item.delete();
	}
	
	public void removeApplicationFolders(String appName)
	{
		removeApplicationFolders(appName, "app");
	}
	/**
	 * Chooses between the apps and components trees the same way createFoldersForApp does, then
	 * removes app_data/<appName>.
	 */
	public void removeApplicationFolders(String appName, String appType)
	{
		File folder = appType.equalsIgnoreCase("app") ? getAppFolder(appName) : getComponentFolder(appName);
		deleteFileOrFolder(folder);
		removeAppDataFolder(appName);
	}
	
	/**
	 * path is taken relative to the app's internal files directory.
	 */
	private File selectFile(String path)
	{
		return new File(AWContainerApp.Application.getFilesDir() + "/" + path);
	}
	
	/**
	 * Logs each file with its size first, then each subdirectory after them, either recursing into
	 * it or printing just its name. The files of a directory therefore appear before any nested
	 * listing.
	 */
	public void listToConsole(File localPath, boolean recursive)
	{
		if(localPath.isDirectory())
		{
			DebugLog.d(TAG, ">>Start>> " + localPath.getPath());

			List<String> dirsToList = new ArrayList<>();
			File[] children = localPath.listFiles();
			for(File cfile : children)
			{
				if(cfile.isDirectory())
					dirsToList.add(cfile.getPath());
				else
					DebugLog.d(TAG, "(F) " + cfile.getName() + " : " + cfile.length());
			}
			for(int i = 0; i < dirsToList.size(); i++)
			{
				File dir = new File(dirsToList.get(i));
				if(recursive)
					listToConsole(dir, true);
				else
					DebugLog.d(TAG, "(D) " + dir.getName());
			}
			DebugLog.d(TAG, "<<End<< " + localPath.getPath());
		}
		else
		{
			DebugLog.d(TAG, "(F) " + localPath.getName() + " : " + localPath.length());
		}
	}

	/**
	 * Lists the base folder like listToConsole(base, true), except that top-level files are logged
	 * without sizes.
	 */
	public void listBaseToConsole()
	{
		File localPath = getBaseFolder();
		DebugLog.d(TAG, ">>Start>> " + localPath.getPath());

		List<String> dirsToList = new ArrayList<>();
		File[] children = localPath.listFiles();
		for(File cfile : children)
		{
			if(cfile.isDirectory())
				dirsToList.add(cfile.getPath());
			else
				DebugLog.d(TAG, "(F) " + cfile.getName());
		}
		for(int i = 0; i < dirsToList.size(); i++)
		{
			File dir = new File(dirsToList.get(i));
			listToConsole(dir, true);
		}
		DebugLog.d(TAG, "<<End<< " + localPath.getPath());
	}

	/**
	 * Only folder names that also have a model in mAppsListData go into the array. A missing apps
	 * folder makes list return null, which yields "[]". Write failures are caught and logged, so
	 * they do not propagate.
	 */
	public void refreshApplicationsCacheFile() throws IOException{
		JSONArray array = new JSONArray();
		File appFolder = getAppListFolder();
		String[] list = appFolder.list();
		if(list != null)
		{
			for(String entry : list)
			{
				AppDataModel app = AWContainerApp.mAppsListData.get(entry);
				if(app != null)
				{
					JSONObject json = new JSONObject();
					app.toJSONObject(json);
					array.put(json);
				}
			}
		}
		File cacheFile = getAppsCacheFile();
		try(FileOutputStream fos = new FileOutputStream(cacheFile))
		{
			fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
			fos.flush();
		}
		catch(Exception ex)
		{
			DebugLog.d(TAG, "Rebuilding apps cache.", ex);
		}
	}

	/**
	 * Every component folder must have a readable app_cache.json. A missing one throws
	 * NullPointerException and a malformed one throws JSONException, either way before the
	 * aggregate cache file is rewritten.
	 */
	public void refreshComponentsCacheFile() throws JSONException {
		JSONArray array = new JSONArray();
		File compsFolder = getComponentsListFolder();
		String[] list = compsFolder.list();
		if(list != null)
		{
			for(String entry : list)
			{
				String contents = getComponentCacheFileContents(entry);
				if(contents != null)
					array.put(new JSONObject(contents));
				else
					throw new NullPointerException("Empty component cache file for "+entry);
			}
		}
		File cacheFile = getComponentsCacheFile();
		try(FileOutputStream fos = new FileOutputStream(cacheFile))
		{
			fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
			fos.flush();
		}
		catch(IOException ex)
		{
			DebugLog.d(TAG, "Rebuilding components cache.", ex);
		}
	}

}
