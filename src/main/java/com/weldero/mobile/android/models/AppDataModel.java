/*
 * Holds one app or component entry, either built with fixed defaults or parsed from a server JSON
 * object, and writes it back out under the same key names. The JSON constructor accepts the type
 * in three shapes and reduces them to the types list. The checks isViewable, isLiveComponent and
 * isRunnable read that list together with deploymentState, the enabled, installed and deleted
 * flags, mobileZipChecksum and installStatus to decide how the entry may be used. Fields are
 * public and mutable, so callers can change any of them between parsing and these checks.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * --------------------------------------------------------------------------------------------------------------
 * PURPOSE:
 * MODEL to keep the data for an app or component in mobile runtime
 * --------------------------------------------------------------------------------------------------------------
 */
public class AppDataModel implements Serializable {
    /**
     * Allowed values of installStatus; an entry whose status was never set or parsed is
     * STATUS_HIDDEN, which isRunnable rejects.
     */
    public static final String STATUS_INSTALLABLE = "installable";
    public static final String STATUS_UPDATABLE = "updatable";
    public static final String STATUS_INSTALLED = "installed";
    public static final String STATUS_HIDDEN = "hidden";
    private static final String TAG = "AppDataModel";
    public String name;
    /**
     * "types" field can have multiple types. Default is empty.
     * <ul>
     * <li>"app"</li>
     * <li>"component"</li>
     * </ul>
     */
    public ArrayList<String> types;
    public String displayName;
    public String description;
    public String version;
    public String upgradeVersion;
    public String mobileZipChecksum;
    public String icon;
    public String deploymentState;
    public int releaseNumber;// Default -1
    public int upgradeReleaseNumber;// Default -1
    public int minimumClientVersion;// Default -1
    public long installDate;// Default -1
    public long initialInstallDate;// Default -1
    public boolean mobileAvailable;
    public boolean webAvailable;
    public boolean webaccessTab;
    public boolean deleted;
    public boolean isEnabled;
    public boolean availableOffline;
    public boolean isForAllRuntimes;
    public boolean isForEveryone;
    public boolean isInstalled;
    /**
     * Possible values:
     * <ul>
     * <li>"installed" => Already installed and latest version installed.</li>
     * <li>"installable" => Available or viewable on infopoint but not installed.</li>
     * <li>"updatable" => Already installed but version infopoint is different than the current installed version</li>
     * <li>"hidden" => Not valid entity.</li>
     * </ul>
     */
    public String installStatus;
    public String currentVersion;
    /**
     * Order for the fragments
     */
    public int listOrder;
    /**
     * Is item marked as favourite
     */
    public boolean isFavourite;
    /**
     * Is the app installation in progress
     */
    public boolean installInProgress;

    /**
     * Sets every field except currentVersion to an empty string, -1, false or STATUS_HIDDEN;
     * currentVersion is set by neither constructor and starts null.
     */
    public AppDataModel() {
        name = "";
        types = new ArrayList<String>();
        displayName = "";
        description = "";
        version = "";
        upgradeVersion = "";
        mobileZipChecksum = "";
        icon = "";
        deploymentState = "";
        releaseNumber = -1;
        upgradeReleaseNumber = -1;
        minimumClientVersion = -1;
        installDate = -1;
        initialInstallDate = -1;
        mobileAvailable = false;
        webAvailable = false;
        webaccessTab = false;
        deleted = false;
        isEnabled = false;
        availableOffline = false;
        isForAllRuntimes = false;
        isForEveryone = false;
        isInstalled = false;
        installStatus = STATUS_HIDDEN;
        listOrder = -1; // -1 means unassigned.
        isFavourite = false;
        installInProgress = false;
    }

    /**
     * Any key missing from appJSON falls back to the same default the no-arg constructor uses, so
     * a partial object still gives a usable model.
     */
    public AppDataModel(JSONObject appJSON) {
        // types may be delivered as a "type" string, a "types" array of strings or a "types" string
        name = appJSON.optString("name", "");
        // A non-empty "type" string is matched by substring and adds at most one entry, with "app"
        // checked first: "component,app" gives only "app", and "webapp" also gives "app"; a string
        // with neither word leaves types empty.
        if (!appJSON.optString("type", "").equals("")) {
            types = new ArrayList<String>();
            if (appJSON.optString("type", "").contains("app")) {
                types.add("app");
            } else if (appJSON.optString("type", "").contains("component")) {
                types.add("component");
            }
        } else if (appJSON.optJSONArray("types") != null) {
            try {
                types = new ArrayList<String>();
                JSONArray jsonTypes = appJSON.optJSONArray("types");
                if (jsonTypes != null) {
                    for (int i = 0; i < jsonTypes.length(); ++i) {
                        types.add(jsonTypes.getString(i).toLowerCase());
                    }
                }
            } catch (JSONException e) {
                // Every element before the one that failed stays in types.
                DebugLog.e(TAG, e.getLocalizedMessage());
            }
        } else if (appJSON.optString("types") != null) {
            // types is not an array, so treat it as a string
            String typesStr = appJSON.optString("types");
            types = new ArrayList<String>();
            if (typesStr.contains("app")) {
                types.add("app");
            } else if (typesStr.contains("component")) {
                types.add("component");
            }
        }
        displayName = appJSON.optString("displayName", "");
        description = appJSON.optString("description", "");
        version = appJSON.optString("version", "");
        upgradeVersion = appJSON.optString("upgradeVersion", "");
        mobileZipChecksum = appJSON.optString("mobileZipChecksum", "");
        icon = appJSON.optString("icon", "");
        deploymentState = appJSON.optString("deploymentState", "");
        releaseNumber = appJSON.optInt("releaseNumber", -1);
        upgradeReleaseNumber = appJSON.optInt("upgradeReleaseNumber", -1);
        minimumClientVersion = appJSON.optInt("minimumClientVersion", -1);
        installDate = appJSON.optLong("installDate", -1);
        initialInstallDate = appJSON.optLong("initialInstallDate", -1);
        mobileAvailable = appJSON.optBoolean("mobileAvailable", false);
        webAvailable = appJSON.optBoolean("webAvailable", false);
        webaccessTab = appJSON.optBoolean("webaccessTab", false);
        deleted = appJSON.optBoolean("deleted", false);
        isEnabled = appJSON.optBoolean("isEnabled", false);
        // "isAvailableOffline" is read only when "availableOffline" is absent, so the latter wins
        // when both are present.
        availableOffline = appJSON.optBoolean("availableOffline",
                appJSON.optBoolean("isAvailableOffline", false));
        isForAllRuntimes = appJSON.optBoolean("isForAllRuntimes", false);
        isForEveryone = appJSON.optBoolean("isForEveryone", false);
        isInstalled = appJSON.optBoolean("isInstalled", false);
        // Without "installStatus" the entry is hidden and isRunnable returns false even if
        // isViewable is true.
        installStatus = appJSON.optString("installStatus", STATUS_HIDDEN);
        isFavourite = appJSON.optBoolean("isFavourite", false);
        listOrder = appJSON.optInt("listOrder", -1);
    }

    /**
     * --------------------------------------------------------------------------------------------------------------
     * PURPOSE:
     * Serializes the model into the given JSONObject.
     * --------------------------------------------------------------------------------------------------------------
     * PARAMETERS:
     * <ul>
     * <li><b>jsonObject</b>
     * JSONOBJECT to attach serialized model to</li>
     * </ul>
     * --------------------------------------------------------------------------------------------------------------
     */
    public void toJSONObject(JSONObject jsonObject) {
        // Keys match the names the JSON constructor reads, with types always written as an array;
        // installInProgress and currentVersion are not written, so they do not survive a round
        // trip through toJSONStr. If a put fails, the error is logged and the keys written before
        // it stay in jsonObject.
        try {
            jsonObject.put("name", name);
            jsonObject.put("types", new JSONArray(types));
            jsonObject.put("displayName", displayName);
            jsonObject.put("description", description);
            jsonObject.put("version", version);
            jsonObject.put("upgradeVersion", upgradeVersion);
            jsonObject.put("mobileZipChecksum", mobileZipChecksum);
            jsonObject.put("icon", icon);
            jsonObject.put("deploymentState", deploymentState);
            jsonObject.put("releaseNumber", releaseNumber);
            jsonObject.put("upgradeReleaseNumber", upgradeReleaseNumber);
            jsonObject.put("minimumClientVersion", minimumClientVersion);
            jsonObject.put("installDate", installDate);
            jsonObject.put("initialInstallDate", initialInstallDate);
            jsonObject.put("mobileAvailable", mobileAvailable);
            jsonObject.put("webAvailable", webAvailable);
            jsonObject.put("webaccessTab", webaccessTab);
            jsonObject.put("deleted", deleted);
            jsonObject.put("isEnabled", isEnabled);
            jsonObject.put("availableOffline", availableOffline);
            jsonObject.put("isForAllRuntimes", isForAllRuntimes);
            jsonObject.put("isForEveryone", isForEveryone);
            jsonObject.put("isInstalled", isInstalled);
            jsonObject.put("isFavourite", isFavourite);
            jsonObject.put("installStatus", installStatus);
            jsonObject.put("listOrder", listOrder);
        } catch (JSONException e) {
            DebugLog.d(TAG, "App model to JSON:", e);
        }
    }

    /**
     * Builds a fresh object through toJSONObject and returns its compact string form.
     */
    public String toJSONStr() throws JSONException {
        JSONObject jobject = new JSONObject();
        toJSONObject(jobject);
        return jobject.toString();
    }

    /**
     * ---------------------------------------------------------------------------------------------------------------
     * PURPOSE:
     * Checks if an app can be displayed.
     * <ul>
     * <li>{@link #types} must contain "app".</li>
     * <li>{@link #deploymentState} needs to be "DEPLOYED"</li>
     * <li>{@link #isEnabled} must be true</li>
     * <li>{@link #isInstalled} must be true</li>
     * <li>{@link #deleted} must be false</li>
     * <li>{@link #mobileZipChecksum} must not be "TBD" or contain word null.</li>
     * </ul>
     * ----------------------------------------------------------------------------------------------------------------
     */

    public boolean isViewable() {
        // All conditions must hold; deploymentState and the "TBD" test ignore case, and the
        // checksum is lowercased before the "null" test, so "Deployed" passes while "tbd" or
        // "NULL-1a2b" fails.
        return isEnabled && isInstalled && !deleted && types.contains("app") &&
            "DEPLOYED".equalsIgnoreCase(deploymentState) && !"TBD".equalsIgnoreCase(mobileZipChecksum)
            && !mobileZipChecksum.toLowerCase().contains("null");
    }

    /**
     * Same rules as isViewable, except that types must contain "component" instead of "app".
     */
    public boolean isLiveComponent() {
        return isEnabled && isInstalled && !deleted && types.contains("component") &&
            "DEPLOYED".equalsIgnoreCase(deploymentState) && !"TBD".equalsIgnoreCase(mobileZipChecksum)
            && !mobileZipChecksum.toLowerCase().contains("null");
    }

    public boolean isRunnable() {
        // A viewable app whose installStatus is "updatable" or "installed" can run; "installable"
        // or "hidden" gives false.
        if (isViewable()) {
            return (STATUS_UPDATABLE.equals(installStatus) || STATUS_INSTALLED.equals(installStatus));
        }
        return false;
    }
}
