/*
 * Gathers what is needed to fetch an OTDS SSO ticket with a refresh token and to keep the ticket
 * and token. getOtdsSsoTicketParameters builds a JSON object for the refresh-token grant with the
 * otdsssoticket scope, jsonObjectToUrlEncodedString turns it into a form body, and
 * getOtdsSsoTicketFromEndpoint posts that body and returns the parsed JSON reply. The ticket is
 * kept in app preferences under KEY_OTDS_SSO_TICKET, while the refresh token lives in the session
 * controller. OAuthTokenRequestController removes the ticket once a token response has been
 * stored.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OtdsSsoTicketController {

    /**
     * Preference key used by the get, set and remove ticket methods below.
     */
    static String KEY_OTDS_SSO_TICKET = "otds_sso_ticket";

    private static String TAG = OtdsSsoTicketController.class.getSimpleName();

    public final static String REQUEST_GRANT_TYPE = "grant_type";
    public final static String REQUEST_REFRESH_TOKEN = "refresh_token";
    public final static String REQUEST_CLIENT_ID = "client_id";
    public final static String REQUEST_SCOPE = "scope";
    public final static String REQUEST_OTDS_SSO_TICKET = "otdsssoticket";
    public static final String URL_LOGIN = "login";
    public static final String URL_OAUTH = "oauth2/token";
    public static final String TOKEN_TYPE_OTDS_SSO = "OTDSSSO";

    public final static String DATA_KEY_ACCESS_TOKEN = "access_token";
    public final static String DATA_KEY_TOKEN_TYPE = "token_type";
    public final static String DATA_KEY_REFRESH_TOKEN = "refresh_token";

    public interface OtdsTicketCallback {
        public void success(JSONObject result);

        public void error(String errorString);
    }

    /**
     * The caller supplies the task; its callback is attached before executeTask starts it, the
     * same order the other requests in this package use.
     */
    public void getOtdsSsoTicketFromEndpoint(HttpRequestTask http, String url, JSONObject postData, final OtdsTicketCallback callback) {
        String postString = jsonObjectToUrlEncodedString(postData);
        http.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                // Only 200 is parsed; a body that is not a JSON object becomes error with the
                // parser's message, and any other code passes on the result's error string.
                if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        callback.success(new JSONObject(result.getResponseBody()));
                    } catch(JSONException e){
                        callback.error(e.getLocalizedMessage());
                    }
                } else {
                    callback.error(result.getErrorString());
                }

            }
        });

        http.executeTask(url, "POST", postString, "application/x-www-form-urlencoded", "", "");
    }

    public static String getOtdsSsoTicketUrl(String endpoint) {
        // Replaces every "login" in the endpoint, so one ending in /login ends in /oauth2/token.
        return endpoint.replace(URL_LOGIN, URL_OAUTH);
    }

    /**
     * Builds key=value pairs joined by "&" in the order json.keys() gives, each key and value
     * percent-encoded. An empty object gives "". After a JSONException, the pairs built so far
     * are returned.
     */
    public static String jsonObjectToUrlEncodedString(JSONObject json) {
        Iterator<?> keys = json.keys();
        int index = 0;
        String queryString = "";
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // The index only prevents a leading "&": {"a":1,"b":"x+y"} gives "a=1&b=x%2By".
                if (index > 0) {
                    queryString += "&";
                }
                queryString += Uri.encode(key) + "=" + Uri.encode(json.get(key).toString());
                index = index + 1;
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return queryString;
    }

    public static JSONObject getOtdsSsoTicketParameters(String clientId, String refreshToken) {
        JSONObject postData = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so a null clientId or
            // refreshToken leaves that pair out of the form body.
            postData.put(REQUEST_GRANT_TYPE, REQUEST_REFRESH_TOKEN);
            postData.put(REQUEST_SCOPE, REQUEST_OTDS_SSO_TICKET);
            postData.put(REQUEST_CLIENT_ID, clientId);
            postData.put(REQUEST_REFRESH_TOKEN, refreshToken);
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }

        return postData;
    }

    public static String getOtdsSsoTicket() {
        // null is passed as the default value for a ticket that was never stored.
        return AWContainerApp.mPrefsController.getPrefString(KEY_OTDS_SSO_TICKET, null);
    }

    public static String getRefreshToken() {
        return AWContainerApp.mSessionController.getRefreshToken();
    }

    public static void setOtdsSsoTicket(String otdsSsoTicket) {
        AWContainerApp.mPrefsController.setPrefString(KEY_OTDS_SSO_TICKET, otdsSsoTicket);
    }

    public static void setRefreshToken(String refreshToken) {
        AWContainerApp.mSessionController.setRefreshToken(refreshToken);
    }

    /**
     * OAuthTokenRequestController calls this after a successful token response has been stored.
     */
    public static void removeOtdsSsoTicket() {
        AWContainerApp.mPrefsController.clearPref(KEY_OTDS_SSO_TICKET);
    }

    public static void removeRefreshToken() {
        AWContainerApp.mSessionController.clearRefreshToken();
    }
}
