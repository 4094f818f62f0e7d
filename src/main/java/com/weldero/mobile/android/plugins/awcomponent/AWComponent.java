package com.weldero.mobile.android.plugins.awcomponent;

import android.app.Activity;
import android.os.Handler;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that lets the main app view open, list, check and close components or apps,
 * returning results through parent callbacks.
 */
public class AWComponent extends CordovaPlugin {

	private static final String TAG = "AWComponent";
	
	private static final String COMPONENT = "component";

	private AppListDataModel mAppList;
	
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		Class theClass = this.cordova.getActivity().getClass();
		if (theClass.equals(ModalAppWebviewActivity.class)) {
			callbackContext.error(action + " can only be used in main app view");
			return false;
		}
		
		if(action.equals("open")) {
			// Open a component
			open(args, callbackContext);
			
			return true;
		} else if(action.equals("list")) {
			// Return the list of components
			list(args, callbackContext);
			
			return true;
		} else if(action.equals("check")) {
			// Check for the presence of a component
			check(args, callbackContext);
			
			return true;
		} else if(action.equals("close")) {
			// Close the current component (if there is one)
			close(args, callbackContext);
			
			return true;
		}
		
		return false;
	}
	
	// Method to open a component
	private void open(CordovaArgs args, CallbackContext callbackContext) {
		
		AppViewActivity theActivity = (AppViewActivity) this.cordova.getActivity();
		
		String componentName = "";
		String queryString = "";
		String componentType = COMPONENT;
		
		if(args.isNull(0)) {
			// This call is no good as no component or app name has been supplied
			callbackContext.error("App or component name must be supplied");
			return;
		} else {
			// Get the component or app name
			try {
				componentName = args.getString(0);
			} catch (JSONException e) {
				DebugLog.d(TAG, "Open with bad obj name ", e);
			}
		}
		
		// Get the query string (if there is one)
		if(!args.isNull(1)) {
			try {
				queryString = args.getString(1);
			} catch (JSONException e) {
				DebugLog.d(TAG, "Open with bad query", e);
			}
		}
		
		// Get the component type (if one is supplied)
		if(!args.isNull(2)) {
			try {
				// Lowercased with Locale.US so the result does not depend on the device language.
				componentType = args.getString(2).toLowerCase(Locale.US);
			} catch (JSONException e) {
				DebugLog.d(TAG, "Open with bad component type", e);
			}
		}
		
		// The app active now becomes the parent that is told when the opened component closes.
		String parent = AWContainerApp.mComponentManager.getActiveApp();
		
		if(isInstalled(componentName, componentType)) {
			
			// Create a delegate
			JSONObject delegate = new JSONObject();
			
			// Add the delegate to the active component and delegate manager
			try {
				delegate.put("callbackContext", callbackContext);
			} catch (JSONException e) {
				DebugLog.d(TAG, "Create delegate", e);
			}
			
			// Remove all delegates relating to this component 
			AWContainerApp.mComponentManager.deleteDelegateModel(componentName, parent);
			
			// Add the new delegate
			AWContainerApp.mComponentManager.addDelegateForChild(parent, componentName, callbackContext);
			
			// Launch the component
			AWContainerApp.mLauncher.launchApp(theActivity, componentName, null, queryString);
			
		} else {
			callbackContext.error("Component not available");
		}
	}
	
	// Method to return a list of components
	private void list(CordovaArgs args, CallbackContext callbackContext) {
		
		String componentType = COMPONENT;
		
		if(!args.isNull(0)) {
			try {
				componentType = args.getString(0);
			} catch (JSONException e) {
				DebugLog.d(TAG, "List components", e);
			}
		}

		callbackContext.success(getAllObjects(componentType));
		callbackContext.error("Could get list of components");
	}
	
	// Method to check for the presence of a component
	private void check(CordovaArgs args, CallbackContext callbackContext) {
		
		String componentName = "";
		
		if(args.isNull(0)) {
			// This call is no good as no component has been supplied
			callbackContext.error("App or component name must be supplied");
			return;
		} else {
			// Get the component name
			try {
				componentName = args.getString(0);
			} catch (JSONException e) {
				DebugLog.d(TAG, "Check parameter", e);
			}
		}
		
		// Get the component type (if one is supplied)
		String componentType = COMPONENT;
		if(!args.isNull(1)) {
			try {
				componentType = args.getString(1);
			} catch (JSONException e) {
				DebugLog.d(TAG, "Bad object type", e);
			}
		}
		
		if(isInstalled(componentName, componentType)) {
			// Presence is reported as success with 1 or 0; an unknown name is not an error.
			callbackContext.success(messageWithBool(true));
		} else {
			callbackContext.success(messageWithBool(false));
		}
	}
	
	// Method to close the existing component
	private void close(CordovaArgs args, CallbackContext callbackContext) {
		
		JSONObject callData = new JSONObject();
		
		Activity theActivity = this.cordova.getActivity();
		if(theActivity instanceof AppViewActivity) {
		
			AppViewActivity theAppActivity = (AppViewActivity)theActivity;
			
			// Only apps in the components list can be closed this way; a normal app gets an error.
			if(AWContainerApp.mComponentsListData.containsKey(theAppActivity.getAppName())) {
				// Cordova does not call execute on the UI thread, so appClosed is posted to it.
				theActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((AppViewActivity)theActivity).appClosed();
					}
				});
				
				if(!args.isNull(0)) {
					try {
						callData = args.getJSONObject(0);
					} catch (JSONException e) {
						DebugLog.d(TAG, "", e);
					}
				}
				
				// The parent gets the close data about a second later; this caller gets success at
				// once.
				parentCallback(callData, theAppActivity.getAppName());
				
				callbackContext.success();
			} else {
				callbackContext.error("Close component called on application.");
			}
		}
	}
	
	// This method is used if the component is being closed by the host.
	public void close(AppViewActivity appActivity) {
		
		JSONObject callData = new JSONObject();
		
		if(AWContainerApp.mComponentsListData.containsKey(appActivity.getAppName())) {
			appActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appActivity.appClosed();
				}
			});

			parentCallback(callData, appActivity.getAppName());
		}
	}
	
	// Method to call back to the parent
	private void parentCallback(final JSONObject returnMessageO, final String theActiveApp) {
		
		// Null becomes an empty object, so the parent always gets a JSON object.
		final JSONObject returnMessage = returnMessageO == null ? new JSONObject() : returnMessageO;
		
		// Get the parent object name
		String parent = AWContainerApp.mComponentManager.getParentName(theActiveApp);
		
		// The callback is fetched before deleteDelegateModel runs on the same app and parent.
		final CallbackContext callbackContext = AWContainerApp.mComponentManager.getParentCallBack(theActiveApp);
	   
		// Remove the delegate
		AWContainerApp.mComponentManager.deleteDelegateModel(theActiveApp , parent);
		
		// Execute through a handler to give the delegate time to be removed
		new Handler().postDelayed(new Runnable() {
	        public void run() {
	        	// Return the callback to the parent
				callbackContext.success(returnMessage);
	        }
	    }, 1000);
	}
	
		
	// The method to return a JSON array of all the objects for a given type
	private JSONArray getAllObjects(String objectType) {
		
		JSONArray allObjects = new JSONArray();
		
		if(objectType.equalsIgnoreCase(COMPONENT)) {
			// mAppList is a field that every call overwrites, not a per-call value.
			mAppList = AWContainerApp.mComponentsListData;
		} else {
			mAppList = AWContainerApp.mAppsListData;
		}
		
		for (Map.Entry<String, AppDataModel> viewEntry : mAppList.entrySet()) {
			try {
				JSONObject oneObject = new JSONObject();
				oneObject.put("name", viewEntry.getKey());
				
				JSONObject properties = getProperties(viewEntry.getKey());
				oneObject.put("properties", properties);
				
				allObjects.put(oneObject);
			} catch (JSONException e) {
				DebugLog.d(TAG, "", e);
			}
		}
		
		return allObjects;
	}
	
	// The method to check if an object is installed or not
	private boolean isInstalled(String componentName, String componentType) {
		// Any type other than "component", in any case, is looked up in the apps list.
		if(componentType.equalsIgnoreCase(COMPONENT)) {
			mAppList = AWContainerApp.mComponentsListData;
		} else {
			mAppList = AWContainerApp.mAppsListData;
		}
		
		AppDataModel theObject = mAppList.get(componentName); 
		
		if(theObject != null) {
			return true;
		} else {
			return false;
		}
	}
	
	// The method to get the properties for a given component
	private JSONObject getProperties(String componentName) {

		JSONObject properties = new JSONObject();
		// For component "x" this reads "<contents folder of x>/component.properties".
		String propertyFilePath = AWContainerApp.mFileManager.getComponentContentsFolderPath(componentName) + "/component.properties";
		
		ArrayList<String> propertyLines = getTextFileContents(propertyFilePath);
		
		// Without any text the properties stay empty
		if(propertyLines.size() != 0) {
			properties = arrayToJSON(propertyLines);
		}
		
		return properties;
	}
	
	// This method will open a file and return all its content in an array
	private ArrayList<String> getTextFileContents(String thePath) {
		
		File propertyFile = new File(thePath);
		
		ArrayList<String> propertyLines = new ArrayList<String>();
		
		// A missing file gives an empty list. On a read error the lines read so far are kept.
		if (propertyFile.exists()) {
	        try (FileInputStream inputStream = new FileInputStream(propertyFile);
	             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
	        ) {
	            
	        	String line = reader.readLine();
	        	
	        	while (line != null) {
	        		propertyLines.add(line);
	        		line = reader.readLine();
	        	}
	        } catch (Exception e) {
	        	DebugLog.e(TAG, e.getMessage());
	        }
		}
		
		return propertyLines;
	}
	
	// This method takes the encoded object properties file and converts it to a JSON object
	private JSONObject arrayToJSON(ArrayList<String> propertyLines) {
		
		JSONObject theJSONObject = new JSONObject();
		
		// Without any text the object stays empty
		if(propertyLines.size() != 0) {
			
			for (String propLine : propertyLines) {
				// "title = My App" gives title and My App. In "a=b=c" only a and b are used. A
				// line with no '=' or ending in "=" has one part and is skipped. A later duplicate
				// key replaces an earlier one.
				List<String> keyVal = Arrays.asList(propLine.split("\\s*=\\s*"));
				
				if(keyVal.size() > 1) {
					// We have a valid entry
					String theKey = keyVal.get(0);
					String theValue = keyVal.get(1);
					
					try {
						theJSONObject.put(theKey, theValue);
					} catch (JSONException e) {
						DebugLog.e(TAG, e.getMessage());
					}
				}
			}
		}
		
		return theJSONObject;
	}
	
	// Method to convert a Boolean to an integer
	private int messageWithBool(boolean value) {
		if(value) {
			return 1;
		} else {
			return 0;
		}
	}
}
