package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Class is used to manage the process of sending the device's client profile to the gateway server.
* Main components of this class are about sending profile data to the gateway.
*/

public class ClientProfileController {
  /**
   * Success is only HTTP 200. A negative response code reports the task's error string and is not
   * retried. Any other status triggers one POST retry before reporting an error.
   */
  private static final String TAG = ClientProfileController.class.getSimpleName();
  private SessionController mSessionController;

  private HttpRequestTask mHttpRequestTask = null;
  private ClientProfileControllerCallback mCallback = null;
  private ServerController mServerController = new ServerController();
  private int mErrorCount = 0;

  private static final String HTTP_POST = "POST";
  private static final String HTTP_PUT = "PUT";

  public static final String CLIENT_ID = "clientId";

  /**
   * Creates a new instance of the {@link com.weldero.mobile.android.appControllers.ClientProfileController}
   *
   * @param sessionController Session controller that sending class is associated with.
   */
  public ClientProfileController(SessionController sessionController) {
    mSessionController = sessionController;
  }

  /**
   * Initiates sending the client data to the server.  A PUT is issued to the server first;
   * if it fails, a POST is issued.
   *
   * @param callback The callback will be called for client registration success or failure.
   */
  public void sendClientData(ClientProfileControllerCallback callback) {
    // The callback is kept on this instance and replaced by each later call, so only the latest
    // caller is notified.
    mCallback = callback;
    mErrorCount = 0;
    sendClientDataToGateway(getUserProfilePutUrl(getClientId()), HTTP_PUT, getClientProfile());
  }


  /**
   * Gets the URL to connect to the server to use for registering a new client profile.
   *
   * @return String containing URL.
   */
  public String getUserProfilePostUrl() {
    return mServerController.getServer() + "/v3/admin/clients";
  }

  /**
   * Gets the URL to connect to the server to use for updating existing client profile.
   *
   * @param clientId The client ID to put into the URL.
   * @return String containing URL.
   */
  public String getUserProfilePutUrl(String clientId) {
    // The client ID is put into the path exactly as given, with no URL encoding.
    return mServerController.getServer() + "/v3/admin/clients/{clientId}".replace("{clientId}", clientId);
  }

  /**
   * Gets the device/client ID from the {@link SessionController}.  The ID uniquely identifies this device.
   *
   * @return String containing the device/client ID.
   */
  public String getClientId() {
    return mSessionController.getClientId();
  }

  /**
   * Builds the client profile from the login body for the session's login type
   * and adds the client ID to it.
   *
   * @return JSONObject containing the client profile
   */
  public JSONObject getClientProfile() {
    JSONObject clientBody = new JSONObject();

    try {
      // If building the login body throws, the empty object from above is kept, so the profile
      // still carries the client ID.
      clientBody = mSessionController.assembleLoginBody(null, null, mSessionController.getLoginType(), false);

    } catch (JSONException e) {
      DebugLog.d(TAG, "Could not build client body", e);
    }

		/*
			Add client ID to the Body of the request
		 */

    try {
      clientBody.put(CLIENT_ID, getClientId());
    } catch (JSONException e) {
      DebugLog.d(TAG, "Add client Id ", e);
    }

    return clientBody;
  }

  /**
   * Sending the client data by issuing the appropriate REST call to the server.
   *
   * @param postUrl Url to use for the request
   * @param httpPostType Used to Identify if request is POST or PUT
   * @param profile The client profile to send
   */
  private void sendClientDataToGateway(String postUrl, String httpPostType, JSONObject profile) {
    mHttpRequestTask = new HttpRequestTask();
    mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
      @Override
      public void OnComplete(HttpRequestResult result) {
        handleClientResponse(result);
      }
    });

    mHttpRequestTask.executeTask(postUrl, httpPostType, profile.toString(),"application/json;charset=utf-8","","");
  }

  /**
   * Handles the response for sending client data to the server.  Will attempt to
   * resend once with the other operation (PUT->POST) if the operation failed.
   *
   * @param result The result of the previous request.
   */
  private void handleClientResponse(HttpRequestResult result) {

    // A negative code is reported through the callback with the task's error string, and no POST
    // retry is attempted.
    if (result.getResponseCode() >= 0) {
      // Only 200 counts as success, so other 2xx codes such as 201 or 204 take the failure path.
      if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
        if (mCallback != null) {
          mCallback.onSuccess();
        }
      } else {
        // The count starts at zero with each sendClientData. The first non-200 response starts
        // the POST, and the second reports an error.
        mErrorCount++;

        if (mErrorCount >= 2) {
          if (mCallback != null) {
            mCallback.onError("Unable to send client profile to gateway");
          }
        } else {
          // The POST goes to the collection URL with no client ID in the path. The ID travels in
          // the rebuilt body under CLIENT_ID.
          sendClientDataToGateway(getUserProfilePostUrl(), HTTP_POST, getClientProfile());
        }
      }
    } else {
      if (mCallback != null) {
        mCallback.onError(result.getErrorString());
      }
    }
  }

  /**
   *  Callback used by the {@link ClientProfileController} class methods
   *  to communicate wether the operation was sucessful or an error occurred during it.
   */
  public interface ClientProfileControllerCallback {
    void onSuccess();
    void onError(String errorMessage);
  }
}
