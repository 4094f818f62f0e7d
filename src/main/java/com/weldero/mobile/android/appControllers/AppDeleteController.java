package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

/** This Class deletes an unwanted/uninstalled App off the device. Use AsyncTask. */
public class AppDeleteController {
	
	private String mDeadAppName;
	private AppListController mListCon;
	
	public AppDeleteController(String appToBeRemoved, AppListController theListCon, LibraryViewController libraryRef) {
		mDeadAppName = appToBeRemoved;
		mListCon = theListCon;
		
		// The delete starts in the constructor, so creating this object removes the app.
		appDeleteTask deleteTask = new appDeleteTask();
		// assign the library reference as a delegate of the Async class
		deleteTask.delegate = libraryRef;
		deleteTask.execute(mDeadAppName);
	}
	
	/** interface as a simple callback method */
	public interface AsyncResponse {
	 void handleDeletedAppAsyncTaskCallback(Boolean result);
	}
	
	/** Updates the app lists after a successful delete */
	private void handleAppDeleted(Boolean wasThisSuccessful) {
				
		if (wasThisSuccessful) {
			mListCon.appRemoved(mDeadAppName);
			AWContainerApp.mAppListController.buildInstalledAppList();
		}
	}
	
	/** Removes the app folders in the background and reports the result to the delegate */
	private class appDeleteTask extends AsyncTask<String, Void, Boolean> {
		public AsyncResponse delegate = null;
		@Override
		protected void onPostExecute(Boolean wasDeleteSuccess) {
		    // This runs on the main thread, and the lists are updated before the delegate is
		    // called.
		    handleAppDeleted(wasDeleteSuccess);
		    if (delegate!=null) {
		    	delegate.handleDeletedAppAsyncTaskCallback(wasDeleteSuccess);
		    }
		}
		@Override
		protected Boolean doInBackground(String... deadAppName) {
			// Only the first name passed to execute is used.
			AWContainerApp.mFileManager.removeApplicationFolders(deadAppName[0]);
			return true;
		}
	}
}
