package com.weldero.mobile.android.models;

import org.json.JSONObject;

/**
 * ================================================================================================================
 * PURPOSE:
 * Singleton Model to store all MDM policy data.
 * ================================================================================================================
 */
public class MdmPolicyDataModel {
    //////////////
    //Attributes//
    //////////////
    public boolean offlineAccessPermitted;
    public boolean alertUserOnOfflineAccessUpdate;
    public boolean canStorePassword;
    public long passwordExpiry;
    //INSTANCE VARIABLE

    private static volatile MdmPolicyDataModel mInstance = null;

    //Constructor
    private MdmPolicyDataModel() {
        reset();
    }

    /////////////////////////////////////////////////////////
    //METHOD: public void reset() {...}////////////////////
    ///////////////////////////////////////////////////////
    public void reset() {
        //Reset zone
        offlineAccessPermitted = false;
        // Defaults: only the alert flag starts true. passwordExpiry -1 means no expiry has been
        // loaded.
        alertUserOnOfflineAccessUpdate = true;
        canStorePassword = false;
        passwordExpiry = -1;
    }

    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////
    //METHOD: public void loadFromJSONObject() {...}////////////////////
    ///////////////////////////////////////////////////////
    //NOTE: passwordExpiry is NOT retrieved as an absolute value..
    //It only contains the number of seconds left..
    //...so to persist the absolute number, we just store with System time
    public void loadFromJSONObject(JSONObject jsonResponse) {
        //Load zone
        offlineAccessPermitted = jsonResponse.optBoolean("offlineAccessPermitted");
        // optBoolean without a default gives false for missing keys. An absent alert flag
        // therefore ends false, unlike the true set by reset.
        alertUserOnOfflineAccessUpdate = jsonResponse.optBoolean("alertUserOnOfflineAccessUpdate");
        canStorePassword = jsonResponse.optBoolean("canStorePassword");
        long policyExpiryDate = jsonResponse.optLong("passwordExpiry");
        // Turns seconds-left into an absolute millisecond time. 3600 seconds at time T gives T +
        // 3600000. A missing key gives 0, which means expiry now.
        passwordExpiry = (System.currentTimeMillis() + (policyExpiryDate * 1000));
    }

    /////////////////////////////////////////////////////////
    ////METHOD: public static MdmPolicyDataModel getInstance() {...}////////////////////////
    ///////////////////////////////////////////////////////
    public static MdmPolicyDataModel getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from creating two instances.
        if (mInstance == null) {
            synchronized (MdmPolicyDataModel.class) {
                if (mInstance == null) {
                    mInstance = new MdmPolicyDataModel();
                }
            }
        }
        return mInstance;
    }
}
