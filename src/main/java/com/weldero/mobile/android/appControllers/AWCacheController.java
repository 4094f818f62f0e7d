/*
 * Keeps one cached string per app in the preferences store, under the app name plus a fixed
 * suffix; reads return an empty JSON object when nothing is stored.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.StringUtil;

public class AWCacheController {
	
	String mAppName;
	
	public AWCacheController(String theAppName){
		mAppName = theAppName;
	}
	
	public String getAllCacheData(){
		return getDataFromPreferences();
	}
	public void setAllCacheData(String theData){
		// Input that fails this check removes the key rather than being stored, so the next read
		// returns "{}".
		if(StringUtil.isNullEmptyOrNullValue(theData)){
			clearAllCacheData();
		} else {
			AWContainerApp.mPrefsController.setPrefString(makeKey(), theData);
		}
	}
	public void clearAllCacheData(){
		AWContainerApp.mPrefsController.clearPref(makeKey());	
	}
	
	private String getDataFromPreferences(){
		return AWContainerApp.mPrefsController.getPrefString(makeKey(), "{}");
	}
	
	private String makeKey(){
		return mAppName + "_CACHE";
	}
}
