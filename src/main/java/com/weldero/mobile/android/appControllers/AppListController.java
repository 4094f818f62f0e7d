package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages loading, caching and updating of the list of available applications.
 */
public class AppListController
{
	private static final String TAG = AppListController.class.getSimpleName();
	/**
	 * Volatile is needed for the double-checked locking in getInstance; without it another thread
	 * could see mInstance set before the constructor has finished.
	 */
	private static volatile AppListController mInstance;

	private ServerController mServerController = new ServerController();
	private LibraryViewController mVC;
	private AppListDataModel mCacheList;
	private AppListDataModel mComponentCacheList;
	private HttpRequestTask mAppListReq;
	private AppsCacheUpdater mAppsCacheUpdater;
	private AppListLoadCallback mCallback;
	private boolean listLoaded;
	private int mCacheLoadersRunning;

	/**
	 * Callback interface for the loading of the application list.
	 * @see AppListController::loadAppCacheList
	 */
	public interface AppListLoadCallback
	{
		public void onLoaded();
		public void onError();
	}

	private AppListController()
	{
		reset();
	}

	/**
	 * To ensure this class remains as a lazy loaded singleton, access this class
	 * through this method
	 * @return the instance of this class.
	 */
	public static AppListController getInstance()
	{
		if (mInstance == null)
		{
			synchronized (AppListController.class)
			{
				// The second null check inside the lock stops two threads that both saw null
				// outside it from each building an instance.
				if (mInstance == null)
				{
					mInstance = new AppListController();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Access the shared Session Controller
	 * @return
	 */
	private SessionController sessionController()
	{
		return AWContainerApp.mSessionController;
	}

	/**
	 * Access the shared application list data
	 * @return
	 */
	private AppListDataModel appsListData()
	{
		return AWContainerApp.mAppsListData;
	}

	/**
	 * Access the shared component list data
	 * @return
	 */
	private AppListDataModel componentsListData()
	{
		return AWContainerApp.mComponentsListData;
	}

	/**
	 * Access the shared launcher
	 * @return
	 */
	private LauncherController launcher()
	{
		return AWContainerApp.mLauncher;
	}

	/**
	 * Access the shared Prefs Controller
	 * @return
	 */
	private PrefsController prefsController()
	{
		return AWContainerApp.mPrefsController;
	}

	/**
	 * Reset the state of the controller to default.
	 */
	public void reset()
	{
		mCallback = null;
		listLoaded = false;
		mAppListReq = null;
		mAppsCacheUpdater = null;
		// New objects replace the caches rather than being cleared, so a caller holding an earlier
		// getCacheList result keeps the old model.
		mCacheList = new AppListDataModel();
		mComponentCacheList = new AppListDataModel();
		mVC = null;
	}

	/**
	 * Set a callback for the loading of the app list.
	 * An instance of this class must exist in order for AppListLoadCallback to be called.
	 * @param theCallback
	 * @see AppListController.AppListLoadCallback
	 */
	public void setCallback(AppListLoadCallback theCallback)
	{
		// Set callback so that it can be called back when needed
		mCallback = theCallback;
	}

	/**
	 * Bind this class to the given ViewController.
	 * This is only done to allow the class to refresh the view when necessary.
	 * @param theViewController
	 */
	public void bindToViewController(LibraryViewController theViewController)
	{
		mVC = theViewController;
	}

	/**
	 * Release the given view controller. The App List Controller will no longer inform this view controller.
	 * @param theViewController
	 */
	public void releaseViewController(LibraryViewController theViewController)
	{
		if (mVC != null && mVC.equals(theViewController))
		{
			mVC = null;
		}
	}

	/**
	 * Let the screens check whether the App List has been loaded.
	 * This will be called when a new screen is created, and it needs to know
	 * whether it should display it's loading state.
	 * @return whether the list has been loaded.
	 */
	public boolean isListLoaded()
	{
		return listLoaded;
	}

	/**
	 * Asynchronously loads app list cache data into memory.
	 * This loads from the files system.
	 */
	public void loadAppCacheList(AppListLoadCallback theCallback)
	{
        // Set callback so that it can be called back when needed
        mCallback = theCallback;

        // start loading the cache of applications
		CacheLoader cacheLoader = new CacheLoader();
		// Both loaders run at the same time on the thread pool, and their onPostExecute calls come
		// in whichever order they finish. The one that finishes last calls mCallback, so onLoaded
		// fires once both caches have been processed.
		mCacheLoadersRunning = 2;
		cacheLoader.executeTask();

        // and start loading the cache of components
        ComponentCacheLoader componentCacheLoader = new ComponentCacheLoader();
        componentCacheLoader.executeTask();
	}

	/**
	 * Called once an asynchronous app list request has completed.
	 * @param theResult of the asynchronous request
	 * @see AppListController.requestGatewayAppList.
	 */
	public void handleAppListResponse(HttpRequestResult theResult)
	{
		boolean success = false;
		try
		{
			// handle JSON response for app list
			if(theResult.hasResponseBody())
			{
				JSONArray jAppList = new JSONArray(theResult.getResponseBody());

				// clear the list of applications and the list of components
				appsListData().clear();
				componentsListData().clear();

				for(int i = 0; i < jAppList.length(); i++)
				{
					// read in the details of the application
					JSONObject jApp = jAppList.getJSONObject(i);
					AppDataModel app = new AppDataModel(jApp);

					// everything starts as hidden until the status is taken from the cache
					app.installStatus = "hidden";

					// If we have it in the cache file, the install status is taken from there
					if (app.isViewable())
					{
						AppDataModel cachedApp = mCacheList.get(app.name);
						setInstallParams(app, cachedApp);
						appsListData().put(app.name, app);
					}

				    // Add components to a list of always installed apps
				    if (app.isLiveComponent())
					{
						AppDataModel cachedApp = mComponentCacheList.get(app.name);
						setInstallParams(app, cachedApp);
						componentsListData().put(app.name, app);
					}
				}
				success = true;
			}
			else
			{
				useInstalledAppList();
			}
		}
		catch (Exception e)
		{
			DebugLog.d(TAG, "No app list data received.", e);
		}
		finally
		{
			// Without a body, useInstalledAppList above has already done these steps and told the
			// callback.
			if (theResult.hasResponseBody())
			{
				// now that the applications have been loaded initialise the application launcher
				launcher().initAppList();

				// and mark the list as loaded
				listLoaded = true;

				// and notify the callback if it exists
				if (mCallback != null){
					if (success){
						mCallback.onLoaded();
					}else{
						mCallback.onError();
					}
				}

				// if the loading was successful, then refresh the display
				if (success && mVC != null){
					mVC.refreshView();
				}
			}
		}
	}

	/**
	 * If the server is not reachable, this method will allow us to
	 * refresh the application list based on the apps that are already
	 * installed.
	 * This method will set the initial values for the app list, and
	 * refresh the view.
	 */
	public void useInstalledAppList()
	{
		appsListData().clear();

		// in offline mode the cache list is already loaded with the list of apps installed
		// add these to the application list
		for (String key : mCacheList.keySet()){
            AppDataModel app = mCacheList.get(key);
            appsListData().put(key, app);
        }

        // and do the same for the components
        for (String key : mComponentCacheList.keySet()){
            AppDataModel app = mComponentCacheList.get(key);
            componentsListData().put(key, app);
        }

        launcher().initAppList();
        listLoaded = true;
        if (mCallback != null){
            mCallback.onLoaded();
        }
        if (mVC != null){
            mVC.refreshView();
        }
	}

	/**
	 * The status is "updatable" when AppCompareHelper.isNewerVersion(live, cached) is true and
	 * "installed" otherwise. An app missing from the cache is "installable". Favourite, order and
	 * currentVersion are carried over only for viewable apps, so components keep the values from
	 * the server.
	 */
	private void setInstallParams(AppDataModel liveApp, AppDataModel cachedApp)
	{
		String status;
		if (cachedApp != null){
			// check server app version against local version
			if (AppCompareHelper.isNewerVersion(liveApp.version, cachedApp.version)){
				status = "updatable";
			}else{
				status = "installed";
			}

			if (liveApp.isViewable()){
				liveApp.isFavourite = cachedApp.isFavourite;
				liveApp.listOrder = cachedApp.listOrder;
				// currentVersion holds the installed version, and version keeps the server's
				// version.
				liveApp.currentVersion = cachedApp.version;
			}
		}else{
			status = "installable";
		}
		liveApp.installStatus = status;
	}

	/**
	 * Handles retrieval of applications cache from file
	 */
	private class CacheLoader extends AsyncTask<String, Void, String>
	{
		public void executeTask(String... params)
		{
			// The thread pool executor lets these tasks run side by side instead of one after
			// another on the default serial executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}

		@Override
		protected String doInBackground(String... params)
		{
			return FileManager.getInstance().getAppsCacheFileContents();
		}

		@Override
		protected void onPostExecute(String result)
		{
			processCacheFileContents(result);
		}
	}

	/**
	 * Null contents count as an empty cache, and "installedApps" is rewritten as empty. The
	 * preference is written in finally, so a parse error records the names read up to that point.
	 * For example, "mail" and "docs" give "mail;docs;", with a trailing separator.
	 */
	private void processCacheFileContents(String fileContents)
	{
		// clear the local cache
		mCacheList.clear();

		StringBuilder installList = new StringBuilder();

		// if the cache file has contents
		if (fileContents != null)
		{
			try
			{
				// convert the cache file contents into a JSONArray
				JSONArray jAppList = new JSONArray(fileContents);

				// and add them to the list
				for (int i = 0; i < jAppList.length(); i++)
				{
					// create the model based on each JSON entry
					JSONObject jApp = jAppList.getJSONObject(i);
					AppDataModel app = new AppDataModel(jApp);

					// cached apps without a stored status count as installed
					if (app.installStatus == null)
					{
						app.installStatus = "installed";
					}

					// and add it to the cache
					mCacheList.put(app.name, app);
					installList.append(app.name).append(";");
				}
			} catch (JSONException e)
			{
				DebugLog.d(TAG, "Unable to process app list cache file", e);
			}
			finally
			{
				prefsController().setPrefString("installedApps", installList.toString());
				listLoaded = true;
				if (mVC != null){
					mVC.refreshView();
				}
				cacheLoaderDone();
			}
		}
		else
		{
			prefsController().setPrefString("installedApps", installList.toString());
			listLoaded = true;
			if (mVC != null){
				mVC.refreshView();
			}
			cacheLoaderDone();
		}
	}

	/**
	 * Called as each of the two cache loaders finishes; the last one tells the callback.
	 */
	private void cacheLoaderDone()
	{
		if (--mCacheLoadersRunning == 0 && mCallback != null){
			mCallback.onLoaded();
		}
	}

    /**
     * Handles retrieval of components cache from file
     */
    private class ComponentCacheLoader extends AsyncTask<String, Void, String>
    {
        public void executeTask(String... params)
        {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected String doInBackground(String... params)
        {
            return FileManager.getInstance().getComponentsCacheFileContents();
        }

        @Override
        protected void onPostExecute(String result)
        {
            processComponentCacheFileContents(result);
        }
    }

    private void processComponentCacheFileContents(String fileContents)
	{
		// clear the local cache
	    mComponentCacheList.clear();

		// if the cache file has contents
		if (fileContents != null)
		{
			try
			{
				// convert the cache file contents into a JSONArray
				JSONArray jCompList = new JSONArray(fileContents);

				// and add them to the list
				for (int i = 0; i < jCompList.length(); i++)
				{
					// create the model based on each JSON entry
					JSONObject jComp = jCompList.getJSONObject(i);
					AppDataModel comp = new AppDataModel(jComp);
					mComponentCacheList.put(comp.name, comp);
				}
			} catch (JSONException e)
			{
				DebugLog.d(TAG, "Unable to process component list cache file", e);
			}
			finally
			{
				listLoaded = true;
				if (mVC != null)
				{
					mVC.refreshView();
				}
                cacheLoaderDone();
			}
		}
		else
		{
			listLoaded = true;
			if (mVC != null)
			{
				mVC.refreshView();
			}
            cacheLoaderDone();
		}
	}

    public void cancelPendingRequests()
    {
        if(mAppListReq != null){
            mAppListReq.cancel(true);
            mAppListReq = null;
        }
    }

	/**
	 * Requests list of applications from the authenticated gateway
	 * @param theCallback
	 * @see AppListController::handleAppListResponse
	 */
	public void requestGatewayAppList(final AppListLoadCallback theCallback)
	{
        // set the callback so that is can be used once it is received
		mCallback = theCallback;

		// When working offline, the cached lists are used and the callback is answered
		// synchronously.
		if(sessionController().isWorkingOffline())
		{
			useInstalledAppList();
		}
		else
		{
			// Make an online app list call
			try
			{
				String appListURL = mServerController.getServer() + "/v3/admin/apps" +
						"?type=mobile&platform=ANDROID" + "&runtime=" + AWContainerApp.mClientData.runtime;
				
				// Any earlier in-flight request is cancelled before its replacement is stored in
				// mAppListReq.
				cancelPendingRequests();
				
				mAppListReq = new HttpRequestTask();
				mAppListReq.setCallback(new HttpRequestTask.HttpRequestCallback()
				{
					@Override
					public void OnComplete(HttpRequestResult result)
					{
						handleAppListResponse(result);
					}
				});
				mAppListReq.execute(appListURL,
									"GET",
									"",
									"",
									sessionController().getOtagToken(),
									"");
			}
			catch (Exception e)
			{
				DebugLog.d(TAG, "Unable to load app list:", e);
			}
		}
	}

	/**
	 * Called by an AppManager when an application has been installed.
	 * @param appIDName
	 */
    public void appInstalled(String appIDName, String appType)
	{
        // Any type other than "app" (ignoring case) selects the component list. The name must
        // already be in that list, or the next line throws a NullPointerException.
        AppListDataModel dataModel = (appType.equalsIgnoreCase("app") ? appsListData() : componentsListData());
		AppDataModel data = dataModel.get(appIDName);
		data.installStatus = "installed";

        // Only apps go into mCacheList; components are persisted only through the full cache
        // refresh.
        if (appType.equalsIgnoreCase("app")) {
		    mCacheList.put(appIDName, data);
        }

		if (mVC != null){
			mVC.configureItemView(appIDName);
		}

		updateMasterCacheFile();
	}

	/**
	 * Handles updates from an AppManager with the current installation progress for an application.
	 * @param appIDName
	 * @param progress
	 */
	public void appInstallProgress(String appIDName, int progress)
	{
		if (mVC != null)
		{
			mVC.updateInstallProgress(appIDName, progress);
		}
	}

	/**
	 * Informs the App List Controller that an application has been removed.
	 * @param appIDName
	 */
	public void appRemoved(String appIDName)
	{
		AppDataModel data = appsListData().get(appIDName);
		data.installStatus = "installable";
		// The entry is removed before updateAppCacheFile runs, so its containsKey check fails and
		// the app is not put back into the cache.
		mCacheList.remove(appIDName);
		updateAppCacheFile(appIDName);

		if (mVC != null){
			mVC.configureItemView(appIDName);
		}
	}

	/**
	 * Requests that an application is favoured.
	 * @param appIDName
	 */
	public void appFavoured(String appIDName)
	{
		AppDataModel data = appsListData().get(appIDName);
		data.isFavourite = true;
		launcher().addApp(appIDName);
		updateAppCacheFile(appIDName);

		if (mVC != null){
			mVC.configureItemView(appIDName);
		}
	}

	/**
	 * Requests that an application should be disfavoured.
	 * @param appIDName
	 */
	public void appDisfavoured(String appIDName)
	{
		AppDataModel data = appsListData().get(appIDName);
		data.isFavourite = false;
		launcher().removeApp(appIDName);
		updateAppCacheFile(appIDName);

		if (mVC != null){
			mVC.configureItemView(appIDName);
		}
	}

	/**
	 * Requests that an application should be reset.
	 * This method calls AppListController::appReset(appIDName, "app")
	 * @param appIDName
	 */
	public void appReset(String appIDName)
	{
        appReset(appIDName, "app");
	}

    /**
     * Requests that an application should be reset.
     * @param appIDName
     */
    public void appReset(String appIDName, String appType)
	{
        // Types other than "app" have no effect.
        if (appType.equalsIgnoreCase("app")){
            if (mVC != null) {
                mVC.configureItemView(appIDName);
            }
        }
	}

	/**
	 * Requests that the cache for a specific application should be updated.
	 * @param appIDName
	 */
	public void updateAppCacheFile(String appIDName)
	{
		SingleAppCacheUpdater appCacheUpdater = new SingleAppCacheUpdater();

		AppDataModel app = appsListData().get(appIDName);

		// update the installed applications cache if the application was already in the cache
		if(app != null && mCacheList.containsKey(appIDName))
		{
			mCacheList.put(appIDName, app);
		}

		appCacheUpdater.executeTask(appIDName);
	}

	private class SingleAppCacheUpdater extends AsyncTask<String, Void, Boolean>
	{
		public void executeTask(String... params)
		{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Each single-app save is followed by a full refresh of both cache files.
			updateMasterCacheFile();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean result = false;
			try
			{
				FileManager.getInstance().saveAppCacheFile(params[0]);
				result = true;
			}
			catch (IOException e)
			{
				DebugLog.d(TAG, "Updating app cache for " + params[0], e);
			}
			return result;
		}
	}

	/**
	 * Requests that the cache for the entire list should be saved to file.
	 */
	private void updateMasterCacheFile()
	{
        // At most one full refresh runs at a time. A request made while one is running is dropped,
        // not queued. The field is cleared in onPostExecute or by reset().
        if(mAppsCacheUpdater == null)
		{
			mAppsCacheUpdater = new AppsCacheUpdater();
	        mAppsCacheUpdater.executeTask();
		}
	}

    private class AppsCacheUpdater extends AsyncTask<String, Void, Boolean>
    {
	    public void executeTask(String... params)
	    {
		    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    }

	    @Override
        protected void onPostExecute(Boolean result)
        {
            mAppsCacheUpdater = null;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean result = false;
            try
            {
				FileManager.getInstance().refreshApplicationsCacheFile();
				FileManager.getInstance().refreshComponentsCacheFile();
                result = true;
            }
            catch (Exception e)
            {
                DebugLog.d(TAG, "Refreshing apps cache", e);
            }
            return result;
        }
    }

	/**
	 * Counts the number of favoured apps in the list
	 * @return
	 */
	public int favouriteAppsCount()
	{
		int count = 0;
		AppDataModel app;
		// Only the apps list is counted, not components.
		for (String appIDName : appsListData().keySet())
		{
			app = appsListData().get(appIDName);
			if (app.isFavourite){
				count++;
			}
		}
		return count;
	}

    /**
     * Records the names of the installed application into the preferences file
     */
    public void buildInstalledAppList()
    {
		StringBuilder installList = new StringBuilder();
		boolean isInstalled;

		for(String appName : AWContainerApp.mAppsListData.keySet()){
			// Only the exact status "installed" counts, so "updatable" apps are left out. The
			// format matches processCacheFileContents, for example "mail;docs;".
			isInstalled = "installed".equals(AWContainerApp.mAppsListData.get(appName).installStatus);
			if (isInstalled) {
				installList.append(appName + ";");				
			}
		}
		
		AWContainerApp.mPrefsController.setPrefString("installedApps", installList.toString());
    }

	/**
	 * Gives access to the list of applications that have been cached.
	 * @return the list of cached apps
	 */
	public AppListDataModel getCacheList()
    {
        return mCacheList;
    }
}
