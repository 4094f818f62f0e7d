package com.weldero.mobile.android.appControllers;

import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maintains the list of applications that HAVE BEEN RUN. We use this to track when users have run an
 * app for the first time.
 */
public class AppManagerController
{
	private static final String TAG = AppManagerController.class.getSimpleName();

	/**
	 * Check whether the given appIDName has been run.
	 * @param appIDName
	 * @return whether it has been run
	 */
	public boolean hasAppRun(String appIDName)
	{
		JSONArray appList = AWContainerApp.mPrefsController.getPrefJSONArray(
				"appsHasRunList", new JSONArray());
		return isInList(appIDName, appList);
	}

	/**
	 * Record that the given appIDName has been opened for the first time.
	 * @param appIDName
	 */
	public void setAppHasRun(String appIDName)
	{
		// The stored list is read fresh on every call, defaulting to an empty array when absent.
		JSONArray appList = AWContainerApp.mPrefsController.getPrefJSONArray(
				"appsHasRunList", new JSONArray());
		if (!isInList(appIDName, appList)){
			appList.put(appIDName);
		}
		// The list is written back even when the name was already present, and names are never
		// duplicated.
		AWContainerApp.mPrefsController.setPrefJSONArray("appsHasRunList", appList);
	}

	/**
	 * Returns the version number of the given appIDName. Returns blank if the application cannot be found.
	 * @param appIDName
	 * @param theAppList
	 * @return the version number
	 */
	public String getAppVersion(String appIDName, AppListDataModel theAppList)
	{
		AppDataModel appInfo = theAppList.get(appIDName);
		// A missing app gives an empty string rather than null.
		if (appInfo == null){
			return "";
		}

		return appInfo.version;
	}

	/**
	 * Check whether an appIDName is in the provided JSONArray list.
	 * @param appIDName
	 * @param theAList
	 * @return true if the application is found in the list, false otherwise
	 */
	private boolean isInList(String appIDName, JSONArray theAList)
	{
		// A null list gives false. A JSONException ends the search and is logged, and false is
		// returned.
		boolean isInList = false;
		if (theAList != null){
			try{
				for (int i = 0; i < theAList.length(); i++){
					if (appIDName.equals(theAList.getString(i))){
						isInList = true;
						break;
					}
				}
			}catch (JSONException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		return isInList;
	}
}
