/*
 * Keeps the app-wide login session in one lazily created instance: the active login mode, the otag
 * token or OAuth access token and type, the session expiry, and the online and offline state.
 * doLogin builds a JSON body with assembleLoginBody and posts it to the server's /v3/admin/auth
 * endpoint. handleLoginResponse then routes the reply to onLoginSuccess or onLoginFailure, which
 * report once to the stored NormalLoginCompleteCallback and then drop it.
 * beginAuthenticationRefresh chooses between reporting the current session, a background refresh
 * and a login activity; reauthenticate and testConnectionChange both go through it. Refresh token,
 * username, client ID and the first-login flag are kept through PrefsController, while tokens and
 * the password stay in fields. Timers drive a delayed connection-change broadcast, a gateway
 * reachability check and notification polling.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.device.Device;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the shared instance through getInstance; an instance built with the public
 * constructor keeps its own fields, apart from the shared one.
 */
public class SessionController {
    private static final String TAG = SessionController.class.getSimpleName();

    // Login modes
    public static final String kLoginTypeNormal = "normal";
    /**
     * getLoginType reports the normal mode when none is set. The OAuth mode switches request
     * headers to Authorization and background refresh to the refresh token. The OTDS mode makes
     * the login body carry the stored ticket instead of a name and password. The anonymous mode
     * makes isSessionValid return true in every session state.
     */
    public static final String kLoginTypeOtds = "otds";
    public static final String kLoginTypeOAuth = "oauth2";
    public static final String kLoginTypeOffline = "offline";
    public static final String kLoginTypeAnonymous = "anonymous";

    /**
     * Local broadcast action sent by setLaunchURL, with the URL in the extras under
     * ACTION_DEEP_LINK_URL.
     */
    public static final String ACTION_DEEP_LINK_RECEIVED = "com.weldero.mobile.android.deeplink.received";
    /**
     * Sent with no extras, so receivers must read isOnline or the session state themselves.
     */
    public static final String ACTION_CONNECT_STATUS_CHANGED = "com.weldero.mobile.android.sessioncontroller.connectstatus";
    public static final String ACTION_DEEP_LINK_URL = "launchUrl";

    /**
     * Keys of the sub-objects inside the clientData block built by assembleLoginBody.
     */
    public static final String kDeviceInfo = "deviceInfo";
    public static final String kClientInfo = "clientInfo";
    public static final String kUserInfo = "userInfo";

    private static final String kClientId = "clientId";
    private static final String kClientData = "clientData";
    private static final String kRuntime = "runtime";
    private static final String kUserName = "userName";
    private static final String kPassword = "password";
    private static final String kLanguage = "language";
    private static final String kUserID = "userID";
    /**
     * Login responses carry the ticket as "otdsticket", while OTDS login requests send it as
     * "otdsTicket"; the keys differ only in case and are not interchangeable.
     */
    private static final String kResOTDSToken = "otdsticket";
    private static final String kResOTDSTicket = "otdsTicket";
    private static final String kResOtagToken = "otagtoken";
    /**
     * Read with optLong, so a response without this key gives an expiry of -1.
     */
    private static final String kResOtagTokenExpiry = "expires";

    /**
     * getAuthorizationObject and addStandardHeaders send exactly one of these two headers, chosen
     * by login type.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String OTAG_TOKEN_HEADER = "otagtoken";

    // request codes for containers
    public static final int AUTH_REFRESH_REQUEST = 2;
    public static final int SETTINGS_REQUEST = 10;

    // session states
    public enum SessionState{
        /**
         * LOGGEDIN counts as valid only while the current time is before mSessionExpires;
         * LOGGEDINOFFLINE counts as valid with no time check.
         */
        LOGGEDOUT, LOGGEDIN, LOGGEDINOFFLINE
    }

    /**
     * updateNetworkStatus restarts this delay on each call, so a burst of network changes produces
     * a single broadcast 20 seconds after the last one.
     */
    private static final int kNetworkChangeTimeout = 20 * 1000; // 20 seconds

    /**
     * volatile so a thread that skips the lock in getInstance still sees a fully built instance.
     */
    private static volatile SessionController mInstance;
    private SessionState mSessionState = SessionState.LOGGEDOUT;
    /**
     * Parsed body of the last successful login, kept for getAuthResponse.
     */
    private JSONObject mResponseBody;
    private String mOtagToken = null;
    /**
     * Held only in memory; doOtagSessionRefresh replays it through doLogin, and a full logoff
     * clears it.
     */
    private String mLegacyPassword = null;
    private String mOtdsTicket = null;
    /**
     * Set for the span of one beginAuthenticationRefresh; the immediate-answer path clears it, the
     * other paths leave it in place.
     */
    private AuthRefreshCallback mAuthRefreshCallback = null;
    /**
     * Pending connection-change broadcast; replaced on each updateNetworkStatus call.
     */
    private Timer mNetworkChangedTimer = null;
    private Timer mGatewayTimer = null;
    private Timer mNotificationPollTimer = null;

    /**
     * Starts false, so isWorkingOffline reports true until something calls setCanSeeGateway(true).
     */
    private boolean mCanSeeGateway = false;

    private boolean mSupportsAnonymousAccess = false;

    /**
     * Written by testNetworkConnection and setOnline; false until the first check.
     */
    private boolean mIsOnline;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis in isSessionValid; clearSession
     * sets it to 0, which counts as expired.
     */
    private long mSessionExpires;
    private String mAccessToken;
    private String mTokenType;
    private String mLoginType;
    /**
     * Login request in flight; doLogin cancels it before starting another.
     */
    private HttpRequestTask mAuthReq;

    /**
     * Boxed, but the constructor and setIsReauthenticating only ever store true or false, so
     * isReauthenticating never unboxes null.
     */
    private Boolean mIsReauthenticating;

    /**
     * Taken once by onLoginSuccess or onLoginFailure, or by doLogin's error handlers, and then set
     * back to null.
     */
    private NormalLoginCompleteCallback mLoginCallback;

    private boolean mIsClientInForeground;

    private String mLaunchURL;
    private String mLaunchData;

    /**
     * One reauthentication at a time: a second reauthenticate call replaces the callback of the
     * first.
     */
    private ReauthenticationCallback mReauthenticationCallback;

    /**
     * Fields not set here keep Java defaults, so mIsOnline, mIsClientInForeground and
     * mSupportsAnonymousAccess start false.
     */
    public SessionController() {
        mAuthReq = null;
        mResponseBody = null;
        mLoginCallback = null;
        mSessionExpires = 0;
        mAccessToken = null;
        mTokenType = null;
        mLoginType = null;
        mIsReauthenticating = false;
        mLaunchURL = null;
        mLaunchData = null;
        mReauthenticationCallback = null;
    }

    /**
     * The first null check avoids taking the lock on later calls; the second, made under the lock,
     * stops two threads from each creating an instance.
     */
    public static SessionController getInstance() {
        if (mInstance == null) {
            synchronized (SessionController.class) {
                if (mInstance == null) {
                    mInstance = new SessionController();
                }
            }
        }
        return mInstance;
    }

    /**
     * These accessors read the shared controllers and the static models of AWContainerApp on each
     * call instead of keeping copies.
     */
    private PrefsController prefsController(){
        return PrefsController.getInstance();
    }

    private NotificationsController notificationsController(){
        return NotificationsController.getInstance();
    }

    private LocationController locationController(){
        return LocationController.getInstance();
    }

    private LauncherController launcherController(){
        return LauncherController.getInstance();
    }

    private AWContainerApp application(){
        return AWContainerApp.Application;
    }

    private AppConfig appConfig(){
        return AWContainerApp.appConfig;
    }

    public MdmPolicyDataModel mdmPolicyDataModel(){
        return AWContainerApp.mMdmPolicyDataModel;
    }

    private UserDataModel userDataModel(){
        return AWContainerApp.mUserData;
    }

    private ClientDataModel clientDataModel(){
        return AWContainerApp.mClientData;
    }

    private DeviceDataModel deviceDataModel(){
        return AWContainerApp.mDeviceData;
    }

    /**
     * getActivity supplies the activity that builds and starts the login intent; getPlugin is
     * handed to container activities so the login result returns to that plugin.
     */
    public interface AuthRefreshCallback{
        void onRefresh(SessionState theState);
        void onError(String theError);
        CordovaPlugin getPlugin();
        Activity getActivity();
    }

    public void setSessionExpiry(long value) { mSessionExpires = value; }
    public long getSessionExpiry() {return mSessionExpires; }

    public void setAccessToken(String value) { mAccessToken = value; }
    public String getAccessToken() { return mAccessToken; }

    public void setTokenType(String value) { mTokenType = value; }
    public String getTokenType() { return mTokenType; }

    /**
     * Stored through PrefsController under "refreshToken", unlike the access token, which lives
     * only in a field.
     */
    public void setRefreshToken(String value) {
        prefsController().setPrefString("refreshToken", value);
    }

    public String getRefreshToken() {
        return prefsController().getPrefString("refreshToken", null);
    }

    /**
     * Tests only that the key exists, not its value.
     */
    public boolean hasRefreshToken() {
        return prefsController().hasPref("refreshToken");
    }

    public void clearRefreshToken() {
        prefsController().clearPref("refreshToken");
    }

    public void setOtagToken(String theValue) {
        mOtagToken = theValue;
    }
    public String getOtagToken() { return mOtagToken; }

    public void setOtdsTicket(String value) { mOtdsTicket = value; }
    public String getOtdsTicket() { return mOtdsTicket; }

    public void setSupportsAnonymousAccess(boolean value) { mSupportsAnonymousAccess = value; }
    public boolean getSupportsAnonymousAccess() { return mSupportsAnonymousAccess; }

    public void setAuthResponse(JSONObject value) { mResponseBody = value;}
    public JSONObject getAuthResponse() { return mResponseBody;}

    /**
     * hasPreviousLogin tests only that the key exists, so it returns true after any call here,
     * whatever value was passed; only resetFirstLogin makes it false again.
     */
    public void setHasPreviousLogin(boolean value){
        prefsController().setPrefBoolean("NotFirstLogin", value);
    }
    public boolean hasPreviousLogin(){
        return prefsController().hasPref("NotFirstLogin");
    }

    public void resetFirstLogin(){
        prefsController().clearPref("NotFirstLogin");
    }

    public void setLoginType(String theValue) {
        mLoginType = theValue;
    }

    /**
     * A null or empty mode reads as normal. isOAuthSession, getAuthorizationHeader and
     * canDoBackgroundRefresh read mLoginType directly and do not apply this default.
     */
    public String getLoginType() {
        if (StringUtil.isNullOrEmpty(mLoginType)) {
            return kLoginTypeNormal;
        }

        return mLoginType;
    }

    public void setIsReauthenticating(boolean isReauthenticating){
        mIsReauthenticating = isReauthenticating;
    }

    public boolean isReauthenticating(){
        return mIsReauthenticating;
    }

    /**
     * For OAuth, a token type of "Bearer" and an access token of "abc" give "Bearer abc"; for any
     * other mode the otag token is returned as is and may be null.
     */
    public String getAuthorizationHeader() {
        if (kLoginTypeOAuth.equals(mLoginType)) {
            return getTokenType() + " " + getAccessToken();
        }
        else {
            return getOtagToken();
        }
    }

    /**
     * org.json's put with a null value removes the key, so a non-OAuth session with no otag token
     * yields an empty object.
     */
    public JSONObject getAuthorizationObject() throws JSONException {
        String authHeader = getAuthorizationHeader();

        JSONObject auth = new JSONObject();

        if (isOAuthSession()) {
            auth.put(AUTHORIZATION, authHeader);
        }
        else {
            auth.put(OTAG_TOKEN_HEADER, authHeader);
        }

        return auth;
    }

    public boolean isOAuthSession() {
        return kLoginTypeOAuth.equals(mLoginType);
    }

    // Username helper methods
    public void setUsername(String username) {
        prefsController().setPrefString("Username", username);
    }

    /**
     * Returns an empty string when no username is stored.
     */
    public String getUsername() {
        return prefsController().getPrefString("Username", "");
    }

    public boolean isUsernameSet() {
        return prefsController().hasPref("Username");
    }

    // ClientID helper methods
    public String getClientId() {
        // The first call creates a random UUID and persists it, so later calls return the same ID
        // until clearClientId removes it.
        String id;

        if (prefsController().hasPref("ClientID")) {
            id = prefsController().getPrefString("ClientID", "");
        }
        else {
            id = UUID.randomUUID().toString();
            setClientId(id);
        }

        return id;
    }

    public void setClientId(String clientId){
        prefsController().setPrefString("ClientID", clientId);
    }

    public void clearClientId(){
        prefsController().clearPref("ClientID");
    }

    // MDM Password helper methods
    public void setLegacyPassword(String password) {
        mLegacyPassword = password;
    }

    public String getLegacyPassword() {
        return mLegacyPassword;
    }

    public void clearPassword() {
        mLegacyPassword = null;
    }
    // END MDM Password helper methods

    public void setSessionState(SessionState newState) {
        mSessionState = newState;
    }

    public SessionState getSessionState() {
        return mSessionState;
    }

    public boolean isOnline(){
        return mIsOnline;
    }

    public void setOnline(boolean value) { mIsOnline = value;}

    public boolean isSignedInOnline(){
        return getSessionState() == SessionState.LOGGEDIN;
    }

    public boolean isSignedInOffline(){
        return mSessionState == SessionState.LOGGEDINOFFLINE;
    }

    public void setCanSeeGateway(boolean value) {
        mCanSeeGateway = value;
    }

    public boolean isCanSeeGateway(){
        return mCanSeeGateway;
    }

    /**
     * True if any one holds. A LOGGEDIN session with a network connection but mCanSeeGateway still
     * false counts as working offline.
     */
    public boolean isWorkingOffline() {
        return (getSessionState() == SessionState.LOGGEDINOFFLINE ||
                !isOnline() || !isCanSeeGateway());
    }

    private void setAuthRefreshCallback(AuthRefreshCallback theCallback){
        mAuthRefreshCallback = theCallback;
    }

    public AuthRefreshCallback getAuthRefreshCallback(){
        return mAuthRefreshCallback;
    }

    /**
     * Broadcasts at once on every call, null included; clearLaunchURL changes the value without
     * broadcasting.
     */
    public void setLaunchURL(String value) {
        mLaunchURL = value;

        broadcastLaunchUrl();
    }

    private void broadcastLaunchUrl() {
        Intent deepLinkIntent = new Intent();
        Bundle b = new Bundle();
        b.putString(ACTION_DEEP_LINK_URL, mLaunchURL);
        deepLinkIntent.putExtras(b);
        deepLinkIntent.setAction(ACTION_DEEP_LINK_RECEIVED);
        LocalBroadcastManager.getInstance(application()).sendBroadcast(deepLinkIntent);
    }

    public String getLaunchURL() { return mLaunchURL; }

    public void clearLaunchURL() { mLaunchURL = null; }

    public void setLaunchData(String value) { mLaunchData = value; }

    public String getLaunchData() { return mLaunchData; }

    public void clearLaunchData() { mLaunchData = null; }

    public void setClientInForeground(boolean theValue) {
        mIsClientInForeground = theValue;
    }

    public boolean isClientInForeground() { return mIsClientInForeground; }

    /**
     * With the anonymous mode, the state is not checked at all. For LOGGEDIN with mSessionExpires
     * = now + 60000 the result is true; after clearSession sets the expiry to 0 it is false.
     */
    public boolean isSessionValid() {
        boolean isValid;

        if (kLoginTypeAnonymous.equals(getLoginType())) {
            return true;
        }

        switch (mSessionState) {
            case LOGGEDIN:
                long now = System.currentTimeMillis();
                isValid = now < mSessionExpires;
                break;
            case LOGGEDINOFFLINE:
                isValid = true;
                break;
            default:
                isValid = false;
        }

        return isValid;
    }

    /**
     * Does nothing when no login request is pending; otherwise cancels it and forgets it.
     */
    public void cancelPendingRequests(){
        if(mAuthReq != null) {
            mAuthReq.cancel(true);
            mAuthReq = null;
        }
    }

    /**
     * Results are only logged; callers get no success or failure signal.
     */
    public void sendClientProfile() {
        new ClientProfileController(this).sendClientData(
                new ClientProfileController.ClientProfileControllerCallback() {
                    @Override
                    public void onSuccess() {
                        DebugLog.d(TAG, "sendClientProfile sent successfully");
                    }

                    @Override
                    public void onError(String error) {
                        DebugLog.d(TAG, "sendClientProfile error: " + error);
                    }
                });
    }

    /**
     * Update the apiVersion preference from the Gateway
     */
    public void updateGatewayVersion(){
        //submit a request to the gateway for version information
        String urlParts[] = new String[] {AWContainerApp.mPrefsController.getPrefString("ServerAddress",""),"/version/api"};
        // Joins the ServerAddress preference and "/version/api" with no separator between them.
        String urlString = TextUtils.join("", urlParts);

        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> {
            // A body without a "version" key makes getString throw, which is logged; an empty
            // version leaves the stored apiVersion unchanged.
            if (result.getResponseBody() != null) {
                try {
                    JSONObject responseObject = new JSONObject(result.getResponseBody());
                    String version = responseObject.getString("version");
                    if (!version.isEmpty())
                        AWContainerApp.mPrefsController.setPrefString("apiVersion", version);
                } catch (JSONException e) {
                    DebugLog.d(TAG, "Unable to process gateway api." + e.getMessage());
                    //No updates needed
                }
            }
        });

        task.execute(urlString,"GET", "", "", "", "","true");
    }

    /***
     * Login to Gateway
     */
    public void doLogin(String theName, String thePassword, String loginType, NormalLoginCompleteCallback theCallback) {
        // A null callback keeps whichever callback an earlier call stored.
        if (theCallback != null) {
            mLoginCallback = theCallback;
        }

        try {
            // Throws only when name, password and OTDS ticket are all null; any one of them lets
            // the login go ahead.
            if (theName == null && thePassword == null &&
                    getOtdsTicket() == null) {
                throw new InvalidParameterException("Login attempted with a missing user input.");
            }

            // The password is recorded only after the body is built, so a JSONException here
            // leaves the previous legacy password in place.
            JSONObject requestBody = assembleLoginBody(theName, thePassword, loginType, true);
            setLegacyPassword(thePassword);

            String loginBodyString = requestBody.toString();

            // Any earlier auth request is cancelled before the new one is stored, so only the
            // latest login reaches handleLoginResponse.
            cancelPendingRequests();
            // Once cancelPendingRequests has run, the new task is the only one whose result
            // reaches handleLoginResponse.
            mAuthReq = new HttpRequestTask();

            mAuthReq.setCallback(new HttpRequestTask.HttpRequestCallback() {

                @Override
                public void OnComplete(HttpRequestResult theResult) {
                    handleLoginResponse(theResult);
                }
            });

            // Validate auth with server by posting to it's auth api

            ServerController serverController = new ServerController();
            String authURL = serverController.getServer() + "/v3/admin/auth";

            // Posts the JSON body; the reply is handled by handleLoginResponse through the
            // callback set above.
            mAuthReq.executeTask(authURL, "POST", loginBodyString, "application/json;charset=utf-8", "", "");
        }
        catch (JSONException ex){
            // Each error path reports to the stored callback, if any, and clears it so a later
            // reply cannot call it again.
            DebugLog.d(TAG, "JSON Exception forming login body ", ex);
            if (mLoginCallback != null) {
                mLoginCallback.onError(ex.getLocalizedMessage());
                mLoginCallback = null;
            }
            return;
        }
        catch (InvalidParameterException ex) {
            DebugLog.d(TAG, "Login attempt with invalid parameter", ex);
            if (mLoginCallback != null) {
                mLoginCallback.onError(ex.getLocalizedMessage());
                mLoginCallback = null;
            }
            return;
        }
    }

    public void clearSession(){
        clearSession(true);
    }

    /**
     * With deleteOnLogoff false, the password and refresh token survive, so a later background
     * refresh can still sign in again. The session state is not changed here.
     */
    public void clearSession(Boolean deleteOnLogoff){
        setOtdsTicket(null);
        setOtagToken(null);

        setAccessToken(null);
        setTokenType(null);
        setSessionExpiry(0);

        if (deleteOnLogoff) {
            // For regular Logout
            clearPassword();
            clearRefreshToken();
        }
    }

    /***
     * Sign out from Gateway
     */
    public void doLogoff(Boolean deleteOnLogoff) {

        try {
            // Delete the Session at the Gateway
            ServerController serverController = new ServerController();
            // Uses the same auth endpoint as doLogin, but with DELETE to end the server session.
            String connectionUrl = TextUtils.join("",new String[]{
                    serverController.getServer(), "/v3/admin/auth"});

            HttpRequestTask networkTask = new HttpRequestTask();

            // Local teardown runs in the completion callback and does not check the response code.
            // performLogoutAudit runs after clearSession, but the username is kept in preferences
            // and is not cleared there, so the audit text still has it.
            networkTask.setCallback(theResult -> {
                setSessionState(SessionState.LOGGEDOUT);
                clearSession(deleteOnLogoff);
                launcherController().reset();
                application().cancelPendingRequests();
                stopNotificationPollTimer();
                clearCookies();
                performLogoutAudit();
            });

            // The access token goes in the same argument position that doLogin leaves empty; any
            // exception thrown while building or running the request is logged, and doLogoff
            // returns normally.
            networkTask.execute(connectionUrl, "DELETE", "", "application/json", AWContainerApp.mSessionController.getAccessToken(), "").get();
        } catch (Exception ex) {
            DebugLog.d(this.getClass().getSimpleName(), "Unable to Logout Session", ex);
        }
    }

    /**
     * Formats the audit_user_logout resource with the stored username and a "manufacturer model"
     * string read from Cordova's Device class.
     */
    public void performLogoutAudit(){
        Device dev = new Device();
        String manufacturer = dev.getManufacturer();
        String model = dev.getModel();
        String deviceinfo = manufacturer +  " " + model;
        String payload = String.format(AWContainerApp.Application.getResources().getString(R.string.audit_user_logout),
                AWContainerApp.mSessionController.getUsername(), deviceinfo);

        AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserLogout, payload, null, null);
    }

    public void doLogoff() {
        doLogoff(true);
    }

    /**
     * force true skips the immediate answer. Example: force false, LOGGEDIN and not expired gives
     * an immediate onRefresh(LOGGEDIN); force true with the normal mode and stored credentials
     * gives a background refresh; with neither, the login activity is started.
     */
    public void beginAuthenticationRefresh(Boolean force, AuthRefreshCallback theCallback){

        // testNetworkConnection below also updates mIsOnline, which isWorkingOffline then reads.
        setAuthRefreshCallback(theCallback);

        //Ok, we are reattached, but only if we "were" logged in.
        //Are we offline and have a connection?
        boolean isTransitioningToOnline = isSignedInOffline() && testNetworkConnection(application().getApplicationContext());

        // An offline-signed-in session that now has a connection never takes the immediate-answer
        // branch, even though isSessionValid would report true, so it is moved back online.
        if((!force && (isSessionValid() || isWorkingOffline())) && !isTransitioningToOnline) {
            //Session is still valid, no need to authenticate
            getAuthRefreshCallback().onRefresh(mSessionState);
            // Cleared only on this path; the background and manual paths leave the callback in
            // place for later use.
            setAuthRefreshCallback(null);
        }
        // We will attempt to reauthenticate using the auth we have
        else if(canDoBackgroundRefresh()){
            // doBackgroundAuthRefresh answers later through the callback stored above.
            doBackgroundAuthRefresh();
        }
        // Send them for manual authentication
        else {
            // The callback must supply a non-null activity, since this path calls it directly.
            AuthRefreshCallback callback = getAuthRefreshCallback();
            Activity currentActivity = callback.getActivity();
            Intent loginIntent = intentForLoginType();

            // AppViewActivity and ModalAppWebviewActivity take the plugin so the result is routed
            // back to it; any other activity uses the plain startActivityForResult. All three
            // paths use AUTH_REFRESH_REQUEST as the request code.
            if(loginIntent != null){
                // Support Cordova embedded versions
                if (currentActivity instanceof AppViewActivity) {
                    (((AppViewActivity)currentActivity)).startActivityForResult(callback.getPlugin(), loginIntent, AUTH_REFRESH_REQUEST);
                }
                // Support Native Modal Embedded versions
                else if (currentActivity instanceof ModalAppWebviewActivity){
                    (((ModalAppWebviewActivity)currentActivity)).startActivityForResult(callback.getPlugin(), loginIntent, AUTH_REFRESH_REQUEST);
                }
                else{
                    currentActivity.startActivityForResult(loginIntent, AUTH_REFRESH_REQUEST);
                }
            }
            else{ // No login type to handle
                callback.onError("No intent for login type");
            }
        }
    }

    /**
     * OAuth and OTDS map to OtdsWebViewActivity, normal or unset maps to LoginActivity, and
     * anonymous, offline or any other mode gives null. The auth refresh callback must be set,
     * because its activity is the intent's context.
     */
    public Intent intentForLoginType(){
        if(kLoginTypeOAuth.equals(getLoginType()) || kLoginTypeOtds.equals(getLoginType())){
            return new Intent(getAuthRefreshCallback().getActivity(), OtdsWebViewActivity.class);
        }

        if(kLoginTypeNormal.equals(getLoginType())){
            return new Intent(getAuthRefreshCallback().getActivity(), LoginActivity.class);
        }

        return null;
    }

    /**
     * Reached only when canDoBackgroundRefresh is true. Its OAuth case matches the first branch
     * here, and its normal case matches the hasStoredCredentials branch.
     */
    private void doBackgroundAuthRefresh() {
        if(kLoginTypeOAuth.equals(getLoginType())) {
            OtdsRefreshController otdsRefreshController = new OtdsRefreshController();

            otdsRefreshController.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {
                @Override
                public void onRefreshComplete() {
                    getAuthRefreshCallback().onRefresh(getSessionState());
                }

                @Override
                public void onRefreshError(String theError) {
                    getAuthRefreshCallback().onError(theError);
                }
            });
        } else if (hasStoredCredentials()) {
            doOtagSessionRefresh(new NormalLoginCompleteCallback() {
                @Override
                public void onSuccess() {
                    getAuthRefreshCallback().onRefresh(getSessionState());
                }

                @Override
                public void onError(String error) {
                    // The underlying login error text is replaced by a fixed message.
                    getAuthRefreshCallback().onError("Failed to refresh login");
                }
            });
        }
    }

    /**
     * Replays the stored username and in-memory password through doLogin. When either is blank
     * after trimming, nothing is sent and theCallback is not called.
     */
    private void doOtagSessionRefresh(NormalLoginCompleteCallback theCallback) {
        String userName = getUsername();
        String password = getLegacyPassword();

        if (userName.trim().length() > 0 && password.trim().length() > 0) {
            String loginType = getLoginType();
            doLogin(userName, password, loginType, theCallback);
        }
    }

    /**
     * Reads mLoginType directly, so a session whose mode was never set returns false here even
     * though getLoginType reports normal.
     */
    private boolean canDoBackgroundRefresh(){
        if(kLoginTypeOAuth.equals(mLoginType)){
            return canUseRefreshToken();
        }
        else if(kLoginTypeNormal.equals(mLoginType)){
            return hasStoredCredentials();
        }

        return false;
    }

    /**
     * All three must hold: the policy allows storing passwords, a password is held in memory, and
     * a username key exists in preferences.
     */
    public boolean hasStoredCredentials() {
        return mdmPolicyDataModel().canStorePassword && getLegacyPassword() != null && isUsernameSet();
    }

    public boolean canUseRefreshToken(){
        return mdmPolicyDataModel().canStorePassword && hasRefreshToken();
    }

    /**
     * theExpires is in seconds from now: 3600 gives now + 3,600,000 ms. The login mode is not
     * changed here.
     */
    public void setOAuthModel(String theAccessToken, String theTokenType, long theExpires){
        setAccessToken(theAccessToken);
        setTokenType(theTokenType);
        // Convert the expires time to add it to the current time. Convert it to milliseconds then make that the session expiry
        long expires = System.currentTimeMillis() + (theExpires * 1000);
        setSessionExpiry(expires);
        setSessionState(SessionState.LOGGEDIN);
    }

    public void completeSigninProcess() {
        setSessionState(SessionState.LOGGEDIN);
    }

    /***
     * Assemble the login body object
     */
    public JSONObject assembleLoginBody(String theName, String thePassword, String loginType, boolean complete) throws JSONException {
        // With complete true the result is {userName, password, runtime:"client",
        // clientData:{clientId, userInfo, clientInfo, deviceInfo}}; with complete false the
        // clientData block is returned alone. The OTDS mode sends the stored ticket and no name or
        // password. loginType must not be null. getClientId may create and persist an ID.
        JSONObject requestBody = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject clientData = new JSONObject();

        if (loginType.equals(kLoginTypeOtds)) {
            requestBody.put(kResOTDSTicket, getOtdsTicket());

        } else {
            if (theName != null) {
                requestBody.put(kUserName, theName);
            }

            if (thePassword != null) {
                requestBody.put(kPassword, thePassword);
            }
        }

        requestBody.put(kRuntime, "client");

        //assemble the clientData block
        clientData.put(kClientId, getClientId());

        // userID ends up as the stored username, because the later put of the same key replaces
        // the value taken from theName.
        if (theName != null) {
            userInfo.put(kUserID, theName);
        }

        userInfo.put(kLanguage, Locale.getDefault().getLanguage());
        userInfo.put(kUserID, getUsername());

        clientData.put(kUserInfo, userInfo);

        // Client Info
        JSONObject clientInfo = new JSONObject();

        // Captures the current coordinates into the client model, then stops location monitoring,
        // so each login body takes one location snapshot.
        clientDataModel().location = locationController().getCoordinates();
        locationController().stopMonitoring();

        clientDataModel().toJSONObject(clientInfo);

        // When theName is null, the wipeStatus entry written by the client model is dropped from
        // clientInfo.
        if(theName == null){
            clientInfo.remove("wipeStatus");
        }

        clientData.put(kClientInfo, clientInfo);

        // Device Info
        JSONObject deviceInfo = new JSONObject();
        deviceDataModel().toJSONObject(deviceInfo);
        clientData.put(kDeviceInfo, deviceInfo);

        // Debugging.
        DebugLog.d(TAG, "ClientId: " + getClientId());
        DebugLog.d(TAG, "Cloud Push Key: " + deviceDataModel().cloudPushKey);

        if (complete){
            requestBody.put(kClientData, clientData);
        }
        else {
            // Return the clientData block alone, without the wrapper object
            requestBody = clientData;
        }

        return requestBody;
    }

    /**
     * A negative code means no HTTP status was received, and onLoginFailure turns it into the
     * connection message. Any status other than 200, such as 401, gives the credentials message.
     */
    private void handleLoginResponse(HttpRequestResult theResult) {
        if (theResult.getResponseCode() >= 0) {
            if (HttpURLConnection.HTTP_OK == theResult.getResponseCode()) {
                onLoginSuccess(theResult.getResponseBody());
            } else {
                onLoginFailure(theResult.getResponseCode());
            }
        }
        else {
            onLoginFailure(theResult.getResponseCode());
        }
    }

    /**
     * getLoginType never returns null, so the first check never changes the mode.
     */
    private void onLoginSuccess(String theData) {
        try {
            if(getLoginType() == null){
                setLoginType(kLoginTypeNormal);
            }

            JSONObject responseObject = new JSONObject(theData);
            // getString throws if otagtoken or otdsticket is missing; the catch then reports a
            // credentials failure, because HTTP_OK is non-negative.
            setOtagToken(responseObject.getString(kResOtagToken));
            setOtdsTicket(responseObject.getString(kResOTDSToken));

            // A missing expiry leaves -1, which is before the current time, so isSessionValid
            // reports a LOGGEDIN session as invalid.
            long expires = responseObject.optLong(kResOtagTokenExpiry, -1);
            setSessionExpiry(expires);
            setSessionState(SessionState.LOGGEDIN);
            userDataModel().loadFromJSONObject(responseObject);
            prefsController().setPrefString("firstName", userDataModel().firstName);

            setAuthResponse(responseObject);
            // Requires a stored callback; it is cleared after use so one login reports once.
            mLoginCallback.onSuccess();
            mLoginCallback = null;

        } catch (JSONException ex) {
            DebugLog.d(TAG, "Login response JSON decode error", ex);

            // fallback to error message
            onLoginFailure(HttpURLConnection.HTTP_OK);
        }
    }

    /**
     * The sign of theError picks the message: any status of 0 or above, including 200 from a bad
     * body, means bad credentials, and a negative value means no connection.
     */
    private void onLoginFailure(int theError) {
        String errorMessage;

        if (theError >= 0) {
            errorMessage = application().getResources().getString(R.string.app_error_login_credentials);
        }
        else {
            errorMessage = application().getResources().getString(R.string.app_error_login_connect);
        }

        mLoginCallback.onError(errorMessage);
        mLoginCallback = null;
    }

    /**
     * Same header choice as getAuthorizationObject, but based on getLoginType; a JSONException is
     * only logged.
     */
    public void addStandardHeaders(JSONObject theHeaders) {
        try {
            if (kLoginTypeOAuth.equals(getLoginType())) {
                theHeaders.put(AUTHORIZATION, getTokenType() + " " + getAccessToken());
            }
            else {
                theHeaders.put(OTAG_TOKEN_HEADER, getOtagToken());
            }
        } catch (JSONException ex) {
            DebugLog.d(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Removes every WebView cookie; the null callback means completion is not reported.
     */
    public void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Example: changes at 0 s and 5 s cancel the first timer, so a single broadcast goes out at 25
     * s.
     */
    public void updateNetworkStatus(){
        // Broadcast the connection change only after a delay, restarting it on each change

        if(mNetworkChangedTimer != null){
            mNetworkChangedTimer.cancel();
        }

        mNetworkChangedTimer = new Timer();

        mNetworkChangedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                broadcastConnectStateChange();
            }
        }, kNetworkChangeTimeout);
    }

    private void broadcastConnectStateChange(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CONNECT_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(application()).sendBroadcast(broadcastIntent);
    }

    /**
     * Offline: cancels any pending check and marks the gateway unreachable. Online: schedules one
     * search 30 seconds later, which runs once.
     */
    public void startGatewayReachabilityTimer(){
        if(!isOnline()){
            stopGatewayReachabilityTimer();
            setCanSeeGateway(false);
        }
        else{
            mGatewayTimer =  new Timer();
            mGatewayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    GatewayReachabilityController controller = GatewayReachabilityController.getInstance();
                    controller.searchForGateway();
                }
            }, 30000); // Check the servers in 30 seconds
        }
    }

    public void stopGatewayReachabilityTimer(){
        if(mGatewayTimer != null){
            mGatewayTimer.cancel();
            mGatewayTimer = null;
        }
    }

    /**
     * Stops any earlier poll timer first, so only one runs. A value of 0 or less disables polling;
     * 5 minutes gives a first delay and a period of 300000 ms.
     */
    private void startNotificationPollTimer(){
        stopNotificationPollTimer();
        int minutes = appConfig().getNotificationIntervalMinutes();

        if(minutes > 0){
            mNotificationPollTimer = new Timer();
            int interval = minutes * 60 * 1000;

            mNotificationPollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notificationsController().loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
                        @Override
                        public void onComplete() {
                            //Success
                        }

                        @Override
                        public void onError() {
                            //Failed
                        }
                    });
                }
            }, interval, interval);
        }
    }

    public void stopNotificationPollTimer(){
        if(mNotificationPollTimer != null){
            mNotificationPollTimer.cancel();
            mNotificationPollTimer = null;
        }
    }

    /**
     * The local list loads first, and startupCallback completes on either outcome of that load.
     * The server list is fetched only after a successful local load, and polling starts only after
     * the server load succeeds.
     */
    public void loadNotifications(final NotificationsController.NotificationsLoadedCallback startupCallback){
        final NotificationsController.NotificationsLoadedCallback serverCallback = new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                // Start a timer for repoll if needed
                startNotificationPollTimer();
            }

            @Override
            public void onError() {
                //Error Loading
            }
        };

        NotificationsController.NotificationsLoadedCallback gotLocalNotifications = new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                startupCallback.onComplete();
                notificationsController().loadListFromGateway(serverCallback);
            }

            @Override
            public void onError() {
                startupCallback.onComplete();
            }
        };

        notificationsController().loadNotificationList(gotLocalNotifications);
    }

    /**
     * A null ConnectivityManager gives false without touching mIsOnline; otherwise the result is
     * also stored through setOnline.
     */
    public boolean testNetworkConnection(Context theContext){
        ConnectivityManager connManager = (ConnectivityManager)theContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connManager != null){
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            boolean hasConnection = calculateNetworkState(networkInfo);
            setOnline(hasConnection);

            return hasConnection;
        }

        return false;
    }

    /**
     * A null NetworkInfo, meaning no active network, gives false, and so does any type other than
     * Wi-Fi or mobile, such as ethernet.
     */
    public boolean calculateNetworkState(NetworkInfo theNetworkInfo){
        return theNetworkInfo != null &&
                (theNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        theNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Acts only when the user is signed in offline and a network is now present. The shown
     * outcomes all end in callback.onComplete, so callers cannot tell success from failure.
     */
    public void testConnectionChange(final Activity activity, final TestConnectionCallback callback){
        boolean testConnection = testNetworkConnection(activity);

        if(isSignedInOffline() && testConnection){
            final SessionController self = this;

            // do a complete signin through server and OTDS. Begin by getting the URL
            new OtdsController().getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {
                @Override
                public void onRequestComplete() {
                    // Attempt to reauthenticate
                    reauthenticate(activity, new ReauthenticationCallback() {
                        // After a successful reauthentication the client profile is sent with no
                        // callback, so its result is not reported.
                        @Override
                        public void onSuccess() {
                            // Success. Send Client Profile, loading complete
                            new ClientProfileController(self).sendClientData(null);
                            callback.onComplete();
                        }

                        @Override
                        public void onFail() {
                            callback.onComplete();
                        }
                    });
                }

                @Override
                public void onRequestError() {
                    // Error getting OTDS URL.
                    callback.onComplete();
                }
            });
        }
        else {
            callback.onComplete();
        }
    }

    /**
     * Uses force false; the plugin it supplies is null, so container activities in the manual
     * login path receive no plugin.
     */
    public void reauthenticate(final Activity activity, ReauthenticationCallback reauthenticationCallback) {
        mReauthenticationCallback = reauthenticationCallback;

        beginAuthenticationRefresh(false, new AuthRefreshCallback() {
                @Override
                public void onRefresh(SessionState theState) {
                        // Success
                        mReauthenticationCallback.onSuccess();
                        mReauthenticationCallback = null;
                    }

                    @Override
                    public void onError(String theError) {
                        // Error
                        mReauthenticationCallback.onFail();
                        mReauthenticationCallback = null;
                    }

                    @Override
                    public CordovaPlugin getPlugin() {
                        return null;
                    }

                    @Override
                    public Activity getActivity() {
                        return activity;
                    }
                });
    }

    /**
     * Receives doLogin's outcome; onError gets a readable message taken from the app's string
     * resources or from the exception.
     */
    public interface NormalLoginCompleteCallback {
        void onSuccess();
        void onError(String theMessage);
    }

    public interface TestConnectionCallback {
        void onComplete();
    }

    /**
     * Reports reauthenticate's outcome without detail; onFail carries no error text.
     */
    public interface ReauthenticationCallback {
        void onSuccess();
        void onFail();
    }
}
