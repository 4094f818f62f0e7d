/*
 * Describes one row of app information, either a version row or a link row chosen by an
 * AppInfoController.AppInfoType. The constructor routes its third argument by that type, and the
 * accessors then read or replace each value directly.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.AppInfoController;

public class AppInfoRowModel {
    public static final String TAG = SettingsRowModel.class.getSimpleName();
    private String mAppDisplayName;
    private String mAppVersion;
    private AppInfoController.AppInfoType mAppInfoType;
    private String mLink;

    //----------------------------------------------------------------------------------------------------------------------------------
    //    Constructors
    //----------------------------------------------------------------------------------------------------------------------------------

    public AppInfoRowModel(AppInfoController.AppInfoType type, String displayName, String versionOrLink) {
        // The type is stored first because it decides where versionOrLink goes.
        setAppInfoType(type);
        setAppDisplayName(displayName);
        // For LINK rows the text is kept as the link and the version stays null; any other type
        // keeps it as the version with the link null.
        if (type == AppInfoController.AppInfoType.LINK) {
            setLink(versionOrLink);
        } else {
            setAppVersion(versionOrLink);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    //    Getters/Setters
    //----------------------------------------------------------------------------------------------------------------------------------

    public void setAppInfoType(AppInfoController.AppInfoType value) {
        mAppInfoType = value;
    }

    public AppInfoController.AppInfoType getAppInfoType() {
        return mAppInfoType;
    }

    /**
     * The setters do not check the row type, so a later call can fill both version and link.
     */
    public void setAppDisplayName(String value) {
        mAppDisplayName = value;
    }

    public String getAppDisplayName() {
        return mAppDisplayName;
    }

    public void setAppVersion(String value) {
        mAppVersion = value;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setLink(String value) {
        mLink = value;
    }

    public String getLink() {
        return mLink;
    }
}
