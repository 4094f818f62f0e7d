/*
 * Wipes the app's local data when triggered by a new user, a new server or an admin, and can then
 * carry a session over. The constructor copies its parameters from the Bundle and at once starts
 * DeviceWipeTask, whose background doDeviceWipe asks the server to delete the session, resets
 * files, prefs and encryption keys, and for an admin wipe flags it, may return to the startup
 * screen and posts a confirmation. onPostExecute then, except for admin wipes, writes the captured
 * server and token values back into the session and fires the completion callback.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.StartupActivity;

public class WipeController {
    //key that identifies the trigger
    public static final String WIPE_TRIGGER = "wipeTrigger" ;
    public static final String USERNAME = "username";
    public static final String PREV_USER_NAME = "previousUserName";
    public static final String SERVER_ADDRESS = "serverAddress";
    //supported wipe triggers
    public static final String NEWUSER = "newuser";
    public static final String NEWSERVER = "newserver";
    public static final String ADMIN = "admin";

    /**
     * Bundle keys for session values carried across a non-admin wipe and written back to the
     * session controller afterwards.
     */
    public static final String OTAG_TOKEN = "otagtoken";
    public static final String OTDS_TICKET = "otdsticket";
    public static final String OAUTH_TOKEN = "oauthtoken";
    public static final String OAUTH_TOKEN_TYPE = "oauthtokentype";
    public static final String OAUTH_REFRESH_TOKEN = "oauthrefreshtoken";
    public static final String SESSION_EXPIRY = "sessionexpiry";

    //************************************************************************************

    public interface WipeCompleteCallback{
        void onComplete();
    }

    //************************************************************************************

    private WipeCompleteCallback mCallback;
    private ServerController mServerController = new ServerController();
    private String mWipeTrigger;
    private String mUsername;
    private String mServerAddress;
    private String mCallbackUrl;
    private String mCallbackToken;
    private String mClientId;
    private String mOtagToken;
    private String mOtdsTicket;
    private String mOauthToken;
    private String mOauthTokenType;
    private String mOauthRefreshToken;
    /**
     * Stays 0 when the Bundle has no SESSION_EXPIRY entry.
     */
    private long mSessionExpiry;

    //************************************************************************************

    public WipeController(Bundle params, WipeCompleteCallback callback){
        mWipeTrigger = params.getString(WIPE_TRIGGER, null);
        mUsername = params.getString(USERNAME, null);
        mServerAddress = params.getString(SERVER_ADDRESS, null);
        mCallbackUrl = params.getString("actionUrl", null);
        mCallbackToken = params.getString("oneTimeToken", null);
        // Read now, before the wipe clears local state, so the admin confirmation can still send
        // it.
        mClientId = AWContainerApp.mSessionController.getClientId();
        mCallback = callback;

        mOtagToken = params.getString(OTAG_TOKEN, null);
        mOtdsTicket = params.getString(OTDS_TICKET, null);
        mOauthToken = params.getString(OAUTH_TOKEN, null);
        mOauthTokenType = params .getString(OAUTH_TOKEN_TYPE, null);
        mOauthRefreshToken = params .getString(OAUTH_REFRESH_TOKEN, null);
        mSessionExpiry = params.getLong(SESSION_EXPIRY, 0);

        // The wipe starts as soon as the object is built, so every field above must already be set
        // because the background task reads them.
        beginDeviceWipe();
    }

    //************************************************************************************

    private Boolean beginDeviceWipe(){
        DeviceWipeTask wipeTask = new DeviceWipeTask();
        // The result is always true and only means the task was started.
        wipeTask.executeTask();
        return true;
    }

    private Boolean doDeviceWipe(){
        //ask the server to remove the session, unless it is the new user's, which goes on after the wipe
        if (!NEWUSER.equals(mWipeTrigger)) {
            // The trailing get() inside clearSession waits for the DELETE, so it finishes before
            // files and prefs are reset below.
            clearSession();
        }

        PrefsController prefs = AWContainerApp.mPrefsController;
        // Files, then prefs, then encryption keys are cleared; resetOnWipe is told whether this is
        // a new-user wipe.
        AWContainerApp.mFileManager.resetFileSystem();
        prefs.clearAllPrefs();
        prefs.removeEncryptionKeys();

        AWContainerApp.Application.resetOnWipe(NEWUSER.equals(mWipeTrigger));

        if (ADMIN.equals(mWipeTrigger)) {
            //need to flag for login prefs that we had a remote wipe
            prefs.setPrefBoolean("didRemoteWipe", true);

            //takes us to the login screen
            if (AWContainerApp.Application.isInForeground() && !mWipeTrigger.equals(NEWUSER) && AWContainerApp.mSessionController.isSignedInOnline()) {
                // Logs off and opens StartupActivity in a fresh task that clears the existing
                // activity stack; skipped when the app is in the background or not signed in
                // online.
                AWContainerApp.mSessionController.doLogoff();
                Intent intent = new Intent(AWContainerApp.Application, StartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AWContainerApp.Application.startActivity(intent);
            }

            //shoot back the callback url
            sendWipeConfirmation();
        }

        return true;
    }

    //************************************************************************************

    private void sendWipeConfirmation(){
        // Headers are passed as "name;value" strings; the one-time token and client id from the
        // constructor identify the confirmation, and the POST's response is not observed.
        new HttpRequestTask.Builder()
                .setUrl(mCallbackUrl)
                .setContentType("application/json")
                .setExtraHeaders(new String[]{ "token;" + mCallbackToken, "clientId;" + mClientId, "type;wipe"})
                .setNoHeaders("false")
                .setMethod("POST")
                .buildAndExecute();
    }

    //************************************************************************************

    private void clearSession(){
        //ask the server to remove the session for this user/device
        try{
            String[] composedUrl = {new ServerController().getServer(), "/v3/admin/auth"};
            HttpRequestTask request = new HttpRequestTask();
            String url = TextUtils.join("", composedUrl);
            request.setCallback(result -> DebugLog.d("WIPE","Cleared session data during wipe request"));
            // Any failure, including an interrupted wait, is only logged, so the wipe carries on
            // without a server-side logout.
            request.execute(url, "DELETE", "", "application/json", AWContainerApp.mSessionController.getAccessToken(), "").get();
        }catch(Exception e){
            DebugLog.d(getClass().getSimpleName(),"Unable to Logout Session", e);
        }
    }

    //************************************************************************************

    private class DeviceWipeTask extends AsyncTask<Void, Void, Boolean>{

        public void executeTask(Void... params){
            // THREAD_POOL_EXECUTOR lets the wipe run in parallel instead of queuing behind other
            // tasks on AsyncTask's default serial executor.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected Boolean doInBackground(Void... params){
            //the doDeviceWipe handles all the wipe logic
            return doDeviceWipe();
        }

        @Override
        protected void onPostExecute(Boolean result){
            // Runs on the main thread; for new-user and new-server wipes, or an unset trigger, the
            // server and tokens captured from the Bundle are restored so a session continues after
            // the wipe, while an admin wipe leaves them cleared.
            if (!ADMIN.equals(mWipeTrigger)) {
                mServerController.setServer(mServerAddress);
                AWContainerApp.mSessionController.setOtagToken(mOtagToken);
                AWContainerApp.mSessionController.setOtdsTicket(mOtdsTicket);
                AWContainerApp.mSessionController.setAccessToken(mOauthToken);
                AWContainerApp.mSessionController.setTokenType(mOauthTokenType);
                AWContainerApp.mSessionController.setSessionExpiry(mSessionExpiry);
                AWContainerApp.mSessionController.setRefreshToken(mOauthRefreshToken);
            }
            // The callback is optional; a null one is skipped.
            if(mCallback != null){
                mCallback.onComplete();
            }
        }
    }
}
