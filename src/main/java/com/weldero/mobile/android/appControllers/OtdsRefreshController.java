/*
 * Renews an OAuth login without the user by posting the stored refresh token to the OTDS token
 * endpoint. otdsRefreshLogin builds the form body from the session username, the refresh token and
 * the stored client id, and doRefresh sends it. The reply goes through
 * OAuthTokenRequestController, which stores the new tokens before this class marks the session
 * logged in and calls back. canAutoAuthenticate tells callers beforehand whether such a refresh
 * can be tried.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

public class OtdsRefreshController {

    /**
     * Refreshes the OTDS login by posting the stored refresh token
     * to the OAuth token endpoint.
     */

    public interface otdsRefreshCallback {
        public void onRefreshComplete();
        public void onRefreshError(String errorString);
    }

    private OAuthTokenRequestController mOAuthTokenRequestController = new OAuthTokenRequestController();
    private OtdsController mOtdsController = new OtdsController();
    private otdsRefreshCallback mCallback = null;

    private SessionController sessionController() { return AWContainerApp.mSessionController; }
    private OtdsLoginUrlModel otdsLoginUrlData() { return AWContainerApp.mOtdsLoginUrlData; }
    private MdmPolicyDataModel mdmPolicyDataModel() { return AWContainerApp.mMdmPolicyDataModel; }

    public void otdsRefreshLogin(otdsRefreshCallback callback) {
        // Kept so the asynchronous response handlers can report back; a later call replaces it.
        mCallback = callback;
        String refreshToken = refreshToken();

        // A missing token (refreshToken() turns null into "") fails at once, with no network
        // request.
        if (refreshToken.length() == 0) {
            mCallback.onRefreshError(
                    "No refresh token");
            return;
        } else {
            // request refresh
            String refreshUrl = otdsLoginUrlData().getLoginUrl().replace("login", "oauth2/token");
            String username = sessionController().getUsername();
            // grant_type is "refresh_token". The return URI arrives already percent-encoded; the
            // other values are percent-encoded here, so "+", "/", "=" and "&" reach the server as
            // they are.
            String params = String.format("grant_type=%1$s&client_id=%2$s&username=%3$s&redirect_uri=%4$s&refresh_token=%5$s",
                    OtdsSsoTicketController.REQUEST_REFRESH_TOKEN,
                    Uri.encode(otdsLoginUrlData().getClientId()),
                    Uri.encode(username),
                    mOtdsController.getReturnUri(),
                    Uri.encode(refreshToken));
            doRefresh(refreshUrl,params);
        }
    }

    private String refreshToken() {
        String result = sessionController().getRefreshToken();
        if(null == result){
            return "";
        } else {
            return result;
        }
    }

    private void doRefresh(String url, String params) {
        HttpRequestTask http = new HttpRequestTask();
        http.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                handlePostResponse(result);
            }
        });
        http.executeTask(url, "POST", params, "application/x-www-form-urlencoded", "", "", "true");
    }

    private void handlePostResponse(HttpRequestResult result) {
        mOAuthTokenRequestController.handlePostResponse(result, new OAuthTokenRequestController.OAuthTokenRequestCallback() {
            @Override
            public void onRequestComplete() {
                onRefreshComplete();
            }

            @Override
            public void onErrorComplete(String errorDescription) {
                // Error replies, parse errors and non-200 codes all arrive here, with the message
                // OAuthTokenRequestController chose.
                mCallback.onRefreshError(errorDescription);
            }
        });
    }

    private void onRefreshComplete() {
        // OAuthTokenRequestController has already set LOGGEDIN; it is set once more here just
        // before the caller is told.
        sessionController().setSessionState(SessionController.SessionState.LOGGEDIN);
        mCallback.onRefreshComplete();
    }

    public Boolean canAutoAuthenticate() {
        // Each check can only veto, in this order: online, MDM policy allows storing the password,
        // login type oauth2, non-empty username, then a non-empty refresh token and a saved
        // password that MDMPolicyController reports as not expired.
        if (!sessionController().isOnline()) {
            return false;
        }
        if (!mdmPolicyDataModel().canStorePassword) {
            return false;
        }
        if (!"oauth2".equals(sessionController().getLoginType())) {
            return false;
        }
        if (sessionController().getUsername().length() == 0) {
            return false;
        }

        return isRefreshTokenValid();
    }

    private Boolean isRefreshTokenValid() {
        MDMPolicyController controller = MDMPolicyController.getInstance();
        return (refreshToken().length() > 0 && controller.savedPasswordHasNotExpired());
    }
}
