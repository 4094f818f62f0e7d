/*
 * Cordova plugin that answers web-app requests for the gateway address, online status,
 * authentication data and OTDS SSO tickets. execute first resolves the app name from the hosting
 * activity, then hands each recognised action to Cordova's thread pool and returns true, so
 * results always arrive asynchronously. Authentication may start a session refresh in
 * SessionController, whose callbacks or a later onActivityResult end in sendAuthResponse, which
 * builds the JSON payload and answers the stored mCallbackContext. Ticket requests either return a
 * cached ticket or fetch and cache a new one from the OTDS endpoint.
 */
package com.weldero.mobile.android.plugins.awauth;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.OtdsSsoTicketController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.CommonAccess;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AWAuth extends CordovaPlugin {
  private static final String AUTHENTICATE = "authenticate";
  private static final String GATEWAY = "gateway";
  private static final String ONLINE = "online";
  private static final String OTDS_SSO_TICKET = "otdsssoticket";
  private static final String AUTH_OBJECT = "authobject";
  private static final String TAG = "AWAuth";

  private Activity mActivity = null;
  /**
   * Kept in a field because authentication answers arrive later from refresh callbacks or
   * onActivityResult; each authenticate or authobject call overwrites it, so replies go to the
   * most recently stored context.
   */
  private CallbackContext mCallbackContext = null;
  /**
   * These three are copied from AWContainerApp's static fields when the plugin instance is
   * constructed, so a later reassignment of those statics is not seen here.
   */
  private SessionController mSessionController = AWContainerApp.mSessionController;
  private ServerController mServerController = new ServerController();
  private UserDataModel mUserData = AWContainerApp.mUserData;
  private OtdsLoginUrlModel mOtdsLoginModel = AWContainerApp.mOtdsLoginUrlData;
  private String mAppName;

  @Override
  public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext)
      throws JSONException {
    mActivity = cordova.getActivity();
    // Exact class comparison: only ModalAppWebviewActivity itself takes this branch, and every
    // other activity is cast to AppViewActivity, which throws ClassCastException if it is neither.
    if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
      mAppName = ((ModalAppWebviewActivity) mActivity).getAppName();
    } else {
      mAppName = ((AppViewActivity) mActivity).getAppName();
    }

    if (GATEWAY.equals(action)) {
      // Background thread keeps the server lookup off the thread Cordova calls execute on.
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          callbackContext.success(mServerController.getServer());
        }
      });
      return true;
    }

    if (ONLINE.equals(action)) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          sendOnlineStatus(callbackContext);
        }
      });
      return true;
    }

    if (AUTHENTICATE.equals(action) || AUTH_OBJECT.equals(action)) {
      // Stored before the task starts so the asynchronous paths can reach it.
      mCallbackContext = callbackContext;
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          authenticate(args);
        }
      });
      return true;
    }

    if (OTDS_SSO_TICKET.equals(action)) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          getOtdsSsoTicket(callbackContext);
        }
      });
      return true;
    }

    return false;
  }

  /**
   * The optional first argument is forceReauth; a missing or null argument leaves it false.
   */
  private void authenticate(final CordovaArgs args) {
    Boolean forceReauth = false;

    if (!args.isNull(0)) {
      try {
        forceReauth = args.getBoolean(0);
      } catch (JSONException e) {
        // A non-boolean argument is only logged, and authentication proceeds without forcing.
        DebugLog.d(TAG, String.format("AWAuth.authentication parameter exception: %s",
            e.getLocalizedMessage()));
      }
    }

    // Refresh happens only when forced or the session is invalid; for example forceReauth false
    // with a valid session goes straight to sendAuthResponse(true) with the current tokens.
    if (forceReauth || !mSessionController.isSessionValid()) {
      // The flag is cleared in onRefresh, in onError and again in sendAuthResponse, so every exit
      // from the refresh resets it.
      mSessionController.setIsReauthenticating(true);

      mSessionController.beginAuthenticationRefresh(forceReauth, new SessionController.AuthRefreshCallback() {

        @Override
        public Activity getActivity() {
          return mActivity;
        }

        @Override
        public CordovaPlugin getPlugin() {
          return AWAuth.this;
        }

        @Override
        public void onRefresh(SessionController.SessionState sessionState) {
          mSessionController.setIsReauthenticating(false);

          // Only the LOGGEDIN state counts as success; any other state produces the generic
          // authentication error.
          sendAuthResponse(sessionState == SessionController.SessionState.LOGGEDIN);
        }

        @Override
        public void onError(String error) {
          mSessionController.setIsReauthenticating(false);

          mCallbackContext.error(error);
        }

      });
    } else {
      sendAuthResponse(true);
    }
  }

  /**
   * Builds {"authData": {...}} plus an optional top-level "addtl" copied out of the stored auth
   * response, then answers mCallbackContext.
   */
  private void sendAuthResponse(boolean success) {
    mSessionController.setIsReauthenticating(false);

    if (success) {
      JSONObject container = new JSONObject();
      try {
        JSONObject authData = new JSONObject();
        JSONObject authResponse = mSessionController.getAuthResponse();
        if (authResponse != null) {
          authData.put("authResponse", authResponse);
          if (!authResponse.isNull("addtl")) {
            container.put("addtl", authResponse.getJSONObject("addtl"));
          }
        }

        // Blank token and user fields are omitted from authData rather than sent as empty strings.
        setIfNonEmpty(authData, "accessToken", mSessionController.getAccessToken());
        setIfNonEmpty(authData, "tokenType", mSessionController.getTokenType());
        setIfNonEmpty(authData, "otagtoken", mSessionController.getOtagToken());
        // OAuth sessions report the cached SSO ticket from OtdsSsoTicketController; other sessions
        // report the session's own OTDS ticket.
        if (mSessionController.isOAuthSession()) {
          setIfNonEmpty(authData, "otdsticket", OtdsSsoTicketController.getOtdsSsoTicket());
        } else {
          setIfNonEmpty(authData, "otdsticket", mSessionController.getOtdsTicket());
        }
        setIfNonEmpty(authData, "firstName", mUserData.firstName);
        setIfNonEmpty(authData, "lastName", mUserData.lastName);
        setIfNonEmpty(authData, "fullName", mUserData.userName);
        setIfNonEmpty(authData, "email", mUserData.email);
        setIfNonEmpty(authData, "userId", mUserData.userID);
        setIfNonEmpty(authData, "title", mUserData.title);
        setIfNonEmpty(authData, "phone", mUserData.phone);
        authData.put("clientId", mSessionController.getClientId());
        authData.put("gatewayUrl", mServerController.getServer());
        authData.put("sharedDocumentUrl", CommonAccess.getFileStorageLocationForApp(mAppName));
        authData.put("loginType", mSessionController.getLoginType());
        authData.put("authorizationHeader", mSessionController.getAuthorizationObject());
        container.put("authData", authData);

        Activity activity = cordova.getActivity();
        // Cookies are refreshed only when the host is an AppViewActivity, not the modal webview.
        if (activity instanceof AppViewActivity) {
          AWContainerApp.updateWebViewCookies();
        }

      } catch (JSONException e) {
        // A JSON failure is only logged; the partly filled container is still sent as a success.
        DebugLog.d(TAG, "Authenticate", e);
      }

      mCallbackContext.success(container);
    } else {
      mCallbackContext.error("Unable to authenticate user.");
    }
  }

  private void sendOnlineStatus(CallbackContext callbackContext) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, isOnline());

    callbackContext.sendPluginResult(result);
  }

  /**
   * override for onActivityResult, for handling the result of a login activity
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // For the refresh request code, OTDS logins ignore resultCode and let a fresh doLogin decide
    // success, while other login types succeed only on RESULT_OK; any other request code is
    // reported as an error.
    if (requestCode == SessionController.AUTH_REFRESH_REQUEST) {
      if ("otds".equals(mSessionController.getLoginType())) {
        mSessionController.doLogin(null, null, mSessionController.getLoginType(), new SessionController.NormalLoginCompleteCallback() {
          @Override
          public void onSuccess() {
            sendAuthResponse(true);
          }

          @Override
          public void onError(String error) {
            sendAuthResponse(false);
          }
        });
      }
      else {
        sendAuthResponse(resultCode == Activity.RESULT_OK);
      }
    } else {
      mCallbackContext.error("Error during authentication attempt.");
    }
  }

  private boolean isOnline() {
    // Offline mode takes priority: when working offline this reports false even if the session
    // controller says it is online.
    return !mSessionController.isWorkingOffline() && mSessionController.isOnline();
  }

  private void setIfNonEmpty(JSONObject authObject, String key, String value) throws JSONException {
    if (isNonEmptyString(value)) {
      authObject.put(key, value);
    }
  }

  private boolean isNonEmptyString(String toTest) {
    // The literal text "null" counts as empty, so a value of "null" is omitted just like null or
    // "".
    return toTest != null && toTest.length() > 0 && !"null".equals(toTest);
  }

  /**
   * Three tiers: OAuth sessions use or fetch an SSO ticket, other online sessions return the
   * session's OTDS ticket, and anything else gets "No online session".
   */
  private void getOtdsSsoTicket(final CallbackContext callbackContext) {
    // can only get an OTDS SSO ticket if currently logged in via OAuth
    if (mSessionController.isOAuthSession() && mSessionController.isSignedInOnline()
        && mSessionController.isSessionValid()) {
      String ticket = OtdsSsoTicketController.getOtdsSsoTicket();
      // No cached ticket, so a new one is requested using the stored refresh token and the login
      // model's client id.
      if (ticket == null) {
        // request a new ticket from the endpoint
        HttpRequestTask requestTask = new HttpRequestTask();
        String ticketUrl = OtdsSsoTicketController
            .getOtdsSsoTicketUrl(mOtdsLoginModel.getLoginUrl());
        JSONObject ticketBody = OtdsSsoTicketController.getOtdsSsoTicketParameters(
            mOtdsLoginModel.getClientId(),
            OtdsSsoTicketController.getRefreshToken());

        OtdsSsoTicketController controller = new OtdsSsoTicketController();
        controller.getOtdsSsoTicketFromEndpoint(requestTask, ticketUrl, ticketBody,
            new OtdsSsoTicketController.OtdsTicketCallback() {
              @Override
              public void success(JSONObject resp) {
                try {
                  // Checks run in order: an error field, then the three required fields, then the
                  // token type must be exactly OTDSSSO before anything is stored.
                  if (!resp.isNull("error")) {
                    callbackContext.error(resp.getString("error"));
                  } else if (resp.isNull("token_type") || resp.isNull("refresh_token")
                      || resp.isNull("access_token")) {
                    callbackContext.error("Response did not include required properties");
                  } else {
                    String tokenType = resp.getString("token_type");
                    if (!"OTDSSSO".equals(tokenType)) {
                      callbackContext.error("Response ticket was not of type: OTDSSSO");
                    } else {
                      // store refresh token and new ticket
                      OtdsSsoTicketController
                          .setRefreshToken(resp.getString("refresh_token"));
                      String newTicket = resp.getString("access_token");
                      OtdsSsoTicketController.setOtdsSsoTicket(newTicket);
                      callbackContext.success(newTicket);
                    }
                  }
                } catch (JSONException e) {
                  // A parse failure inside the response is reported through the same error
                  // callback.
                  callbackContext.error(e.getLocalizedMessage());
                }
              }

              @Override
              public void error(String error) {
                callbackContext.error(error);
              }
            });
      } else {
        callbackContext.success(ticket);
      }
    } else if (mSessionController.isSignedInOnline() && mSessionController.isSessionValid()) {
      // Non-OAuth sessions that are online and valid return the session's ticket, or an error when
      // it is null.
      String ticket = mSessionController.getOtdsTicket();
      if (ticket != null) {
        callbackContext.success(ticket);
      } else {
        callbackContext.error("No OTDS Ticket available");
      }
    } else {
      callbackContext.error("No online session");
    }
  }
}
