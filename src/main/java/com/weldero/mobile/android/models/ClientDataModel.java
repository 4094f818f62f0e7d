/*
 * Gathers details about this client at construction time, reading the shared app configuration,
 * Android build data, string resources and Firebase, and writes them into a JSON object for the
 * server. Because the constructor reads AWContainerApp state, that state must be set up before the
 * model is created. toJSONObject adds the Firebase project id only when the stored apiVersion
 * preference is "v4".
 */
package com.weldero.mobile.android.models;

import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * --------------------------------------------------------------------------------------------------------------
 * PURPOSE:
 * MODEL to keep the client data sent to the server
 * --------------------------------------------------------------------------------------------------------------
 */
public class ClientDataModel {
    public String status;
    public String os;
    public String location;
    public String app;
    public String osVersion;
    public String wipeStatus;
    public String bitness;
    public String version;
    public String type;
    public String extraInfo;
    public String runtime;
    public String firebaseId;

    public ClientDataModel() {
        status = "temp status";
        os = "android";
        location = "temp location";


        // In single-app mode the reported app is the single app's name; otherwise it is the
        // container's app name.
        if (AWContainerApp.appConfig.isInSingleAppMode()) {
            app = AWContainerApp.appConfig.getSingleAppName();
        } else {
            app = AWContainerApp.appConfig.getAppName();
        }
        // The API level number, for example "30", and not a release name.
        osVersion = Integer.toString(Build.VERSION.SDK_INT);
        wipeStatus = "temp wipeStatus";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // "64" when the device lists any 64-bit ABI; on levels below LOLLIPOP bitness is not
            // set and stays null.
            bitness = (Build.SUPPORTED_64_BIT_ABIS).length > 0 ? "64" : "32";
        }
        version = AWContainerApp.Application.getResources().getString(R.string.android_config_app_version_name);
        type = "mobile";
        extraInfo = "temp extraInfo";
        runtime = AWContainerApp.appConfig.getRuntimeSpecifier();
        // Read once here, but sent only if toJSONObject finds the v4 API setting.
        firebaseId = getFirebaseProjectId();
    }

    public void toJSONObject(JSONObject jsObj) throws JSONException {
        jsObj.put("status", status);
        jsObj.put("os", os);
        jsObj.put("location", location);
        jsObj.put("app", app);
        jsObj.put("osVersion", osVersion);
        jsObj.put("wipeStatus", wipeStatus);
        jsObj.put("bitness", bitness);
        jsObj.put("version", version);
        jsObj.put("type", type);
        jsObj.put("extraInfo", extraInfo);
        jsObj.put("runtime", runtime);
        // The preference defaults to "v3", so a missing setting leaves firebaseProjectId out.
        if (AWContainerApp.mPrefsController
            .getPrefString("apiVersion", "v3")
            .equals("v4")) {
            jsObj.put("firebaseProjectId", firebaseId);
        }
    }

    private String getFirebaseProjectId() {
        String id = "";
        FirebaseApp app = FirebaseApp.getInstance();
        // Without a Firebase instance the id stays an empty string.
        if (app != null) {
            id = app.getOptions().getProjectId();
        }

        return id;
    }
}
