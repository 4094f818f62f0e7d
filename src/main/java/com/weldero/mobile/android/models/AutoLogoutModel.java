/*
 * Holds the auto-logout setting: whether it is enabled and the timeout, which starts at 900
 * seconds with the feature off.
 */
package com.weldero.mobile.android.models;

public class AutoLogoutModel {
    // Auto logout variables
    private Integer autoLogoutTime = 15 * 60;//Time in seconds
    private boolean isAutoLogOutTimeEnabled = false;

    public boolean isAutoLogOutTimeEnabled() {
        return isAutoLogOutTimeEnabled;
    }

    public void setAutoLogOutTimeEnabled(boolean autoLogOutTimeEnabled) {
        isAutoLogOutTimeEnabled = autoLogOutTimeEnabled;
    }

    public Integer getAutoLogoutTime() {
        return autoLogoutTime;
    }

    public void setAutoLogoutTime(Integer autoLogoutTime) {
        this.autoLogoutTime = autoLogoutTime;
    }
}
