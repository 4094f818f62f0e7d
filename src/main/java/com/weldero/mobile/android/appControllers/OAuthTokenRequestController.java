/*
 * Turns the HTTP result of an OAuth token request into session state and one callback.
 * handlePostResponse keeps the callback and sends a 200 body to onPostSuccess, which reads the
 * JSON, stores the tokens in the shared session controller, clears the stored SSO ticket and marks
 * the session logged in before it reports success. Every other outcome ends in onErrorComplete
 * with a message.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenRequestController {

    private static final String TAG = OAuthTokenRequestController.class.getSimpleName();

    public interface OAuthTokenRequestCallback {
        public void onRequestComplete();
        public void onErrorComplete(String errorDescription);
    }

    /*******************************/
    /***** INSTANCE VARIABLES *****/
    /*****************************/

    private OAuthTokenRequestCallback mCallback = null;

    /*******************************/
    /***** METHODS *****/
    /*****************************/

    public void handlePostResponse(HttpRequestResult result, OAuthTokenRequestCallback callback) {
        // The callback is kept in a field so the private success and failure paths can reach it;
        // each call replaces the one before.
        mCallback = callback;

        // Any code other than 200, negative ones included, is reported as the result's error
        // string when it has one, else as the bare code, so a 404 with no error text becomes
        // "404".
        if (result.getResponseCode() >= 0) {
            if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
                // document was fetched successfully
                onPostSuccess(result.getResponseBody());

            } else {
                // not successful
                String errorMsg = result.hasError() ?
                        result.getErrorString() : "" + result.getResponseCode();
                onPostFailure(errorMsg);
            }
        } else {
            // not successful
            String errorMsg = result.hasError() ?
                    result.getErrorString() : "" + result.getResponseCode();
            onPostFailure(errorMsg);
        }
    }

    /**
     * Make sure response is valid
     */
    private void onPostSuccess(String response) {
        try {
            JSONObject result = new JSONObject(response);

            // isNull is true both for a missing "error" key and for JSON null, so only a real
            // error value takes this branch; if "error_description" is then absent, getString
            // throws and the catch reports that instead.
            if (result.isNull("error") != true) {
                mCallback.onErrorComplete(result.getString("error_description"));
            } else {

                // refresh_token is optional and is stored before the required fields are read, so
                // a body missing access_token, token_type or expires_in still keeps the new
                // refresh token while the catch reports failure.
                if (result.has("refresh_token")) {
                    String refreshToken = result.getString("refresh_token");
                    AWContainerApp.mSessionController.setRefreshToken(refreshToken);
                }
                String accessToken = result.getString("access_token");
                String tokenType = result.getString("token_type");
                long expiresInSeconds = result.getLong("expires_in");

                AWContainerApp.mSessionController.setOAuthModel(accessToken, tokenType, expiresInSeconds);

                // We have consumed it, so remove it
                OtdsSsoTicketController.removeOtdsSsoTicket();

                // Success!
                AWContainerApp.mSessionController.setSessionState(SessionController.SessionState.LOGGEDIN);
                mCallback.onRequestComplete();
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Login response JSON decode error on " + response, e );
            onPostFailure(e.toString());
        }
    }

    private void onPostFailure(String errorString) {
        mCallback.onErrorComplete(errorString);
    }
}
