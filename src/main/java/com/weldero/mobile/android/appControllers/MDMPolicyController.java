/*
 * Keeps the device-management policy (offline login, the offline alert, password storage and
 * expiry) in the shared MdmPolicyDataModel and persists it in preferences. init copies saved
 * preferences into the model. doUpdate fetches the policy from the server, and the Bundle form of
 * savePolicyUpdates converts string values to JSON. Both feed the private savePolicyUpdates, which
 * loads the model and writes preferences. It also clears stored credentials when password storage
 * is off and shows a dialog when offline access is revoked. savedPasswordHasNotExpired compares
 * the stored expiry with the current time.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.OfflineDisabledDialogActivity;
import com.weldero.mobile.android.models.MdmPolicyDataModel;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMPolicyController {
    private static final String TAG = MDMPolicyController.class.getSimpleName();
    private static volatile MDMPolicyController mInstance;
    /**
     * Holds the latest request and is replaced on each doUpdate.
     */
    HttpRequestTask mUpdateReq;
    private ServerController mServerController;
    /**
     * One-shot: cleared after onSuccess or onError.
     */
    private MDMUpdateCallback mCallback = null;

    private MDMPolicyController() {
        mServerController = new ServerController();
    }

    public static MDMPolicyController getInstance() {
        if (mInstance == null) {
            synchronized (MDMPolicyController.class) {
                if (mInstance == null)
                    mInstance = new MDMPolicyController();
            }
        }
        return mInstance;
    }

    /**
     * Missing preferences give false flags and an expiry of -1. Nothing happens if the model or
     * the preferences controller is not yet created.
     */
    public void init() {
        MdmPolicyDataModel policyModel = AWContainerApp.mMdmPolicyDataModel;
        PrefsController prefs = AWContainerApp.mPrefsController;

        if (policyModel != null && prefs != null) {
            policyModel.offlineAccessPermitted = prefs.getPrefBoolean("canLoginOffline", false);
            policyModel.alertUserOnOfflineAccessUpdate = prefs.getPrefBoolean("alertOnOffline", false);
            policyModel.canStorePassword = prefs.getPrefBoolean("canStorePassword", false);
            policyModel.passwordExpiry = prefs.getPrefLong("passwordExpiry", -1);
        }
    }

    /**
     * When not signed in online, or when no ServerAddress preference exists, no request is sent
     * and the stored callback is never invoked.
     */
    public void doUpdate(MDMUpdateCallback theCallback) {
        mCallback = theCallback;

        if (AWContainerApp.mSessionController.isSignedInOnline()) {
            mUpdateReq = new HttpRequestTask();
            mUpdateReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult requestResult) {
                    if (HttpURLConnection.HTTP_OK == requestResult.getResponseCode()) {
                        // A 200 response with an empty body invokes neither onSuccess nor onError.
                        if (requestResult.getResponseBody().length() > 0) {
                            try {
                                JSONObject postData = new JSONObject(requestResult.getResponseBody());
                                savePolicyUpdates(postData);

                                if (mCallback != null) {
                                    mCallback.onSuccess();
                                    mCallback = null;
                                }
                            } catch (Exception e) {
                                DebugLog.d(TAG, "Update MDM policy", e);
                                if (mCallback != null) {
                                    mCallback.onError();
                                    mCallback = null;
                                }
                            }
                        }
                    } else {
                        DebugLog.d(TAG, "Update MDM policy error. Response code: " + requestResult.getResponseCode());
                        if (mCallback != null) {
                            mCallback.onError();
                            mCallback = null;
                        }
                    }
                }
            });

            if (AWContainerApp.mPrefsController.hasPref("ServerAddress")) {
                String[] requestUrlArray = new String[2];
                requestUrlArray[0] = mServerController.getServer();
                requestUrlArray[1] = "/v3/mobile/mdm/policy";

                // Server base and path are joined with no separator, so the base must not end in a
                // slash.
                String requestUrl = TextUtils.join("", requestUrlArray);

                // A bodiless GET authenticated with the session's OTAG token.
                mUpdateReq.executeTask(requestUrl, "GET", "", "application/json", AWContainerApp.mSessionController.getOtagToken(), "");
            }
        }
    }

    /**
     * Expects string values. "true" in any letter case becomes true and anything else false. A
     * passwordExpiry that is not a number throws NumberFormatException, which this catch does not
     * handle. Only keys present in the bundle reach the JSON.
     */
    public void savePolicyUpdates(Bundle theBundle) {
        JSONObject postData = new JSONObject();

        try {
            if (theBundle.containsKey("offlineAccessPermitted")) {
                postData.put("offlineAccessPermitted", Boolean.parseBoolean(theBundle.getString("offlineAccessPermitted")));
            }

            if (theBundle.containsKey("alertUserOnOfflineAccessUpdate")) {
                postData.put("alertUserOnOfflineAccessUpdate", Boolean.parseBoolean(theBundle.getString("alertUserOnOfflineAccessUpdate")));
            }

            if (theBundle.containsKey("canStorePassword")) {
                postData.put("canStorePassword", Boolean.parseBoolean(theBundle.getString("canStorePassword")));
            }

            if (theBundle.containsKey("passwordExpiry")) {
                postData.put("passwordExpiry", Long.parseLong(theBundle.getString("passwordExpiry")));
            }

            savePolicyUpdates(postData);
        } catch (JSONException ex) {
            DebugLog.d(TAG, "Decode MDM policy bundle", ex);
        }
    }

    private void savePolicyUpdates(JSONObject postData) {
        MdmPolicyDataModel theModel = AWContainerApp.mMdmPolicyDataModel;

        // Read before loading, so a change from permitted to revoked can be detected below.
        boolean oldOfflineAuth = theModel.offlineAccessPermitted;

        AWContainerApp.mMdmPolicyDataModel.loadFromJSONObject(postData);
        AWContainerApp.mPrefsController.setPrefBoolean("canStorePassword", theModel.canStorePassword);
        // The expiry is saved only while storage is allowed. Otherwise the session password, the
        // encrypted password, the expiry preference and the refresh token are all cleared.
        if (theModel.canStorePassword) {
            AWContainerApp.mPrefsController.setPrefLong("passwordExpiry", theModel.passwordExpiry);
        } else {
            AWContainerApp.mSessionController.clearPassword();
            AWContainerApp.mPrefsController.clearPref("encryptedPass");
            AWContainerApp.mPrefsController.clearPref("passwordExpiry");
            AWContainerApp.mSessionController.clearRefreshToken();
        }

        AWContainerApp.mPrefsController.setPrefBoolean("canLoginOffline", theModel.offlineAccessPermitted);
        AWContainerApp.mPrefsController.setPrefBoolean("alertOnOffline", theModel.alertUserOnOfflineAccessUpdate);
        // The dialog appears only on a true-to-false change with alerts enabled. NEW_TASK is
        // needed because it starts from the application context.
        if (oldOfflineAuth && !theModel.offlineAccessPermitted && theModel.alertUserOnOfflineAccessUpdate) {
            AWContainerApp.Application.startActivity(new Intent(AWContainerApp.Application, OfflineDisabledDialogActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        Log.d(TAG, "MDM Policy has been updated successfully");
    }

    /**
     * The expiry is compared as epoch milliseconds against now. The default of -1 always counts as
     * expired, and false is returned whenever password storage is off.
     */
    public boolean savedPasswordHasNotExpired() {
        boolean rc = false;

        if (AWContainerApp.mMdmPolicyDataModel.canStorePassword) {
            Long expiryDate = Long.valueOf(AWContainerApp.mPrefsController.getPrefLong("passwordExpiry", -1));

            if (expiryDate > (new Date().getTime())) {
                rc = true;
            }
        }

        return rc;
    }

    public interface MDMUpdateCallback {
        void onSuccess();

        void onError();
    }
}
