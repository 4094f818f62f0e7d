/*
 * Asks the server how users log in and sets the shared session and login-URL data to match.
 * getOtdsLoginUrl keeps the callback and sends a GET to /v3/admin/auth/loginurl, and
 * handleLoginUrlResponse reads the JSON reply and picks a login type of normal, anonymous, otds or
 * oauth2. For the last two it stores the login URL, client id, resource id and a filled-in query
 * string in AWContainerApp.mOtdsLoginUrlData, then probes the login page and falls back to offline
 * if the probe fails. A missing response body also means offline. validateOtdsUrl is a separate
 * HEAD check that reports whether a URL answers 200.
 */
package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OtdsController {
    private static final String TAG = OtdsController.class.getSimpleName();

    public static final String RESPONSE_LOGIN_URL = "loginUrl";
    public static final String RESPONSE_CLIENT_ID = "clientId";
    public static final String RESPONSE_RESOURCE_ID = "resourceId";
    public static final String RESPONSE_SUPPORTS_ANONYMOUS_ACCESS = "supportsAnonymousAccess";

    /**
     * Already percent-encoded, so it can sit inside another query string as a single value;
     * getReturnUri fills {SCHEME} and {METHOD}.
     */
    private static final String RETURN_URI = "{SCHEME}%3A%2F%2F%3Faction%3Dauth%26method%3D{METHOD}";
    /**
     * Templates for the query string built in handleLoginUrlResponse; {RETURN_URI} is replaced
     * last, after the client id and resource id, and the OTDS template starts with "&" while the
     * OAuth one does not.
     */
    private static final String OAUTH_QUERYSTRING = "response_type=code&client_id={CLIENTID}&redirect_uri={RETURN_URI}";
    private static final String RESOURCEID_QUERYSTRING = "&scope=resource:{RESOURCEID}";
    private static final String OTDS_QUERYSTRING = "&RFA=%3A{RETURN_URI}";

    /*****************************/
    /**** CALLBACKS  **************/
    /****************************/

    public interface ValidateUrlCallback {
        public void onComplete(boolean isValid);
    }

    public interface LoginUrlCallback {
        public void onRequestComplete();

        public void onRequestError();
    }

    /****************************/
    /**** INSTANCE VARS  **********/
    /***************************/

    private LoginUrlCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    /****************************/
    /**** Properties  ************/
    /***************************/

    private SessionController sessionController() {
        return AWContainerApp.mSessionController;
    }

    public String getUrlScheme() {
        return AWContainerApp.Application.getResources().getString(R.string.general_build_properties_custom_uri_scheme);
    }

    public String getReturnUri() {
        String result = RETURN_URI.replace("{SCHEME}", getUrlScheme());

        // {METHOD} takes the current login type, so the result depends on setLoginType having run
        // first; handleLoginUrlResponse sets the type before it calls this.
        result = result.replace("{METHOD}", sessionController().getLoginType());
        return result;
    }

    /****************************/
    /**** PUBLIC METHODS  *****/
    /***************************/

    public void getOtdsLoginUrl(LoginUrlCallback callback) {
        // The field must be set before the request starts, because handleLoginUrlResponse reads it
        // when the response arrives; a second call replaces the first callback.
        mCallback = callback;
        getOtdsUrl();
    }

    /***************************/
    /****** PRIVATE METHODS  ******/
    /**************************/

    private void getOtdsUrl() {
        try {
            String[] urlStrings = {
                    mServerController.getServer(),
                    "/v3/admin/auth/loginurl"
            };

            HttpRequestTask httpRequest = new HttpRequestTask();
            httpRequest.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    handleLoginUrlResponse(result);
                }
            });

            String[] params = {
                    TextUtils.join("", urlStrings),
                    "GET", "", "", "", "",
                    "true"
            };

            httpRequest.execute(params);

        } catch (Exception e) {
            // An exception while building or starting the request is only logged, and the callback
            // is then never called.
            DebugLog.d(TAG, "GetLoginUrl", e);

        }
    }

    public void handleLoginUrlResponse(HttpRequestResult result) {
        // A null body means no usable response and leads to the offline branch at the end of this
        // method.
        if (result.getResponseBody() != null) {
            try {

                // Set before parsing, so it stays true after a JSON error unless a later
                // reachability check fails.
                AWContainerApp.mSessionController.setCanSeeGateway(true);

                JSONObject response = new JSONObject(result.getResponseBody());
                AWContainerApp.mOtdsLoginUrlData.reset();

                // JSON null, a missing key and the literal string "null" all count as absent.
                // Without a loginUrl the login is "normal" and no query string is built; with one,
                // the clientId below decides between "otds" and "oauth2".
                if (response.isNull(RESPONSE_LOGIN_URL) || response.getString(RESPONSE_LOGIN_URL) == null || response.getString(RESPONSE_LOGIN_URL).equals("null")) {
                    AWContainerApp.mSessionController.setLoginType("normal");
                } else {

                    AWContainerApp.mOtdsLoginUrlData.setLoginUrl(response.getString(RESPONSE_LOGIN_URL));

                    // A missing or null supportsAnonymousAccess counts as false.
                    if (!response.isNull(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS))
                        AWContainerApp.mSessionController.setSupportsAnonymousAccess(response.getBoolean(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS));
                    else
                        AWContainerApp.mSessionController.setSupportsAnonymousAccess(false);

                    String loginUrl = "";
                    // Anonymous login needs both the server's support and the app config marking
                    // the user anonymous; that branch builds no query string.
                    if (AWContainerApp.mSessionController.getSupportsAnonymousAccess() && AWContainerApp.appConfig.getIsAnonymousUser()) {
                        AWContainerApp.mSessionController.setLoginType("anonymous");

                    } else {
                        // No clientId means plain OTDS, whose query string is only the RFA part.
                        // With one it is OAuth, e.g. clientId c and resourceId r give
                        // response_type=code&client_id=c&redirect_uri={RETURN_URI}&scope=resource:r
                        // before the return URI is filled in.
                        if (response.isNull(RESPONSE_CLIENT_ID) || response.getString(RESPONSE_CLIENT_ID) == null || response.getString(RESPONSE_CLIENT_ID).equals("null")) {
                            AWContainerApp.mSessionController.setLoginType("otds");
                            loginUrl += OTDS_QUERYSTRING;
                        } else {
                            AWContainerApp.mSessionController.setLoginType("oauth2");
                            AWContainerApp.mOtdsLoginUrlData.setClientId(response.getString(RESPONSE_CLIENT_ID));
                            loginUrl += OAUTH_QUERYSTRING.replace("{CLIENTID}", AWContainerApp.mOtdsLoginUrlData.getClientId());

                            if (!response.isNull(RESPONSE_RESOURCE_ID) && response.getString(RESPONSE_RESOURCE_ID) != null && !response.getString(RESPONSE_RESOURCE_ID).equals("null")) {
                                AWContainerApp.mOtdsLoginUrlData.setResourceId(response.getString(RESPONSE_RESOURCE_ID));
                                loginUrl += RESOURCEID_QUERYSTRING.replace("{RESOURCEID}", AWContainerApp.mOtdsLoginUrlData.getResourceId());

                            }
                        }
                        // Runs after setLoginType, so getReturnUri puts otds or oauth2 into the
                        // return URI's method.
                        loginUrl = loginUrl.replace("{RETURN_URI}", getReturnUri());

                        AWContainerApp.mOtdsLoginUrlData.setLoginUrlQueryString(loginUrl);
                    }

                }

            } catch (JSONException e) {
                DebugLog.d(TAG, "Unable to process loginUrl:" + e.getMessage());
                e.printStackTrace();

            } finally {

                // The finally block also runs after a JSONException, so the callback still fires,
                // using whatever login type the session held when parsing stopped.
                if (mCallback != null) {
                    // only OTDS and OAuth logins check that the login page is reachable
                    if ("otds".equals(AWContainerApp.mSessionController.getLoginType()) ||
                            "oauth2".equals(AWContainerApp.mSessionController.getLoginType())) {
                        isLoginPageReachable(new LoginUrlReachability() {
                            @Override
                            public void onSuccess() {
                                mCallback.onRequestComplete();
                            }

                            @Override
                            public void onError() {
                                // A failed probe undoes the gateway state: canSeeGateway false,
                                // login type offline, client id and login URL cleared, then
                                // onRequestError.
                                AWContainerApp.mSessionController.setCanSeeGateway(false);
                                AWContainerApp.mSessionController.setLoginType("offline");
                                AWContainerApp.mOtdsLoginUrlData.setClientId(null);
                                AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
                                mCallback.onRequestError();
                            }
                        });
                    } else {
                        mCallback.onRequestComplete();
                    }
                }
            }

        } else {
            // Same offline reset as a failed probe, reported through onRequestError only when a
            // callback is set.
            AWContainerApp.mSessionController.setCanSeeGateway(false);
            AWContainerApp.mSessionController.setLoginType("offline");
            AWContainerApp.mOtdsLoginUrlData.setClientId(null);
            AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
            if (mCallback != null) {
                mCallback.onRequestError();
            }
        }
    }


    private interface LoginUrlReachability {
        public void onSuccess();

        public void onError();
    }

    private void isLoginPageReachable(final LoginUrlReachability callback) {
        SessionController session = sessionController();
        OtdsLoginUrlModel loginUrlModel = AWContainerApp.mOtdsLoginUrlData;

        // With stored login URL L and query string Q the probe URL is normally
        // L?Q&otdsauth=no-sso, but if L already contains ?otdsauth=no-sso it is L&Q with no second
        // flag. Any {USERNAME} in Q becomes the session username first.
        String queryString = loginUrlModel.getLoginUrlQueryString().replace("{USERNAME}", session.getUsername());
        String loginPageUrl = loginUrlModel.getLoginUrl() + "?" + queryString;
        loginPageUrl += "&otdsauth=no-sso";
        if (loginUrlModel.getLoginUrl().contains("?otdsauth=no-sso"))
            loginPageUrl = loginUrlModel.getLoginUrl() + "&" + queryString;

        try {
            HttpRequestTask httpRequest = new HttpRequestTask();
            httpRequest.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {

                    // 200 and 401 both count as reachable; any other code goes to onError.
                    if(result.getResponseCode() != HttpURLConnection.HTTP_OK && result.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.onError();
                        DebugLog.d(TAG, "Status: " + result.getResponseCode());
                        DebugLog.d(TAG, "Error: " + result.getErrorString());

                    } else {
                        callback.onSuccess();
                    }
                }
            });

            String[] params = {
                    loginPageUrl,
                    "GET", "", "", "", "",
                    "true"
            };

            httpRequest.execute(params);

        } catch (Exception e) {
            // As in getOtdsUrl, an exception is only logged and neither probe callback runs, so
            // the LoginUrlCallback is not called either.
            DebugLog.d(TAG, "GetLoginUrl", e);

        }
    }

    /**
     * Sends a HEAD request and reports true only for exactly 200, so 401 or any other code gives
     * false; if the request cannot be built or started, the exception is logged and the callback
     * never runs.
     */
    public void validateOtdsUrl(String url, final ValidateUrlCallback callback) {
        try {
            HttpRequestTask httpRequest = new HttpRequestTask();
            httpRequest.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    callback.onComplete(result.getResponseCode() == HttpURLConnection.HTTP_OK);

                }
            });
            String[] params = {
                    url,
                    "HEAD", "", "", "", "",
                    "true"
            };

            httpRequest.execute(params);

        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);

        }
    }

}
