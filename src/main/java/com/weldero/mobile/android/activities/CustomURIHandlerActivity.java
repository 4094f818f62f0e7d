package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class CustomURIHandlerActivity extends Activity {
    public static final String DATA_Q_PARAM = "data";
    public static final String ACTION_Q_PARAM = "action";
    public static final String LAUNCH_URL = "launchUrl";
    public static final String TARGET_Q_PARAM = "target";

    //Profile Action Parameters
    public static final String LAUNCH_URL_LOWER = "launchurl";
    public static final String USER_NAME_FIELD = "userName";
    public static final String GATEWAY_URL_FIELD = "gatewayUrl";

    //Action Identification
    private static final String PROFILE_ACTION = "profile";
	
	private static final String TAG = CustomURIHandlerActivity.class.getSimpleName();
    private ServerController mServerController = new ServerController();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
            	String launchurl = null;
            	
            	String action = data.getQueryParameter(ACTION_Q_PARAM);
            	
            	String param = DATA_Q_PARAM;
				String launchData = data.getQueryParameter(param);
            	
            	if(launchData != null) {
	            	// getQueryParameter has decoded the value already
					AWContainerApp.mSessionController.setLaunchData(launchData);
				}

            	param = LAUNCH_URL;
            	String paramValue = data.getQueryParameter(param);
            	
            	if (paramValue == null) {
            		param = LAUNCH_URL_LOWER;
            		paramValue = data.getQueryParameter(param);
            	}
            	
				if(paramValue != null) {
	            	
	            	launchurl = paramValue;
	            	
	            	if(launchurl != null){
	            		AWContainerApp.mSessionController.setLaunchURL(launchurl);

	            		// If the session is not valid, the 'home' redirect call at the end
	            		// of onCreate will take this through the login sequence
	            		if(AWContainerApp.mSessionController.isSessionValid())	{
	            			finish();
	            			return;
	            		}
	            	}
            	} else {
            		// No launch URL parameter, so the entire URI is used as the launch URL.
            		try {
	            		launchurl = URLDecoder.decode(data.toString(),"UTF-8");
						AWContainerApp.mSessionController.setLaunchURL(launchurl);
	            	} catch (UnsupportedEncodingException e) {
						DebugLog.d(TAG,e.getLocalizedMessage());
	            	}
            	}
            	
            	if ((action != null) && action.equals(PROFILE_ACTION))
            	{
					// Extract the data values from the launch data; with a server address to check,
					// startup goes on once the check has answered
					boolean checkingServer = processProfileAction(launchData);
					AWContainerApp.mSessionController.clearLaunchData();

					if (!checkingServer)
						goHome("Processed CustomURIHandler processProfileAction", null);
				}
				else {
					param = TARGET_Q_PARAM;
					String target = data.getQueryParameter(param);

					if(target != null)
						goHome("Target to be opened", target);
					else
						goHome("Handler does not cater for the supplied path yet!", null);
				}
            } else {
                goHome("No data (URI) found in intent?",null);
            }
        }
    }

	/**
	 * Returns true when a server address is being checked; startup then goes on from the check.
	 */
	private boolean processProfileAction(String launchData) {
		boolean checkingServer = false;
		try {
			JSONObject profile = new JSONObject(launchData);
			String otmmUserName = profile.optString(USER_NAME_FIELD);
			final String endpointaddress = profile.optString(GATEWAY_URL_FIELD);

			// Only fill in values that are not already set. The address comes from another app, so
			// it is saved only as the server screen saves one: http or https, answering the HEAD check.
			if(mServerController.getServer().equals("") && mServerController.isValidUrl(endpointaddress)){
				checkingServer = true;
				mServerController.isValidServer(endpointaddress, AWContainerApp.mSessionController.isOnline(), new OtdsController(), new ServerController.ValidServerCallback() {
					@Override
					public void onComplete(boolean isValidServer) {
						if (isValidServer) {
							mServerController.setServer(endpointaddress);
						}
						goHome("Processed CustomURIHandler processProfileAction", null);
					}
				});
			}

			if(AWContainerApp.mSessionController.getUsername().equals("") && !otmmUserName.equals("")){
				AWContainerApp.mSessionController.setUsername(otmmUserName);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "Failed to parse profile action data - " + launchData, e);
		}
		return checkingServer;
	}

	private void goHome(final String msg, final String targetApp){
    	DebugLog.d(TAG,msg);
    	Intent i = new Intent(getBaseContext(), StartupActivity.class);
    	if(targetApp != null){
    		i.putExtra("launch_app_name", targetApp);
    	}
        startActivity(i);
        finish();
    }
}
