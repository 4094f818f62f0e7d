package com.weldero.mobile.android.appControllers;

/**
 * Holds the kinds of row the app info screen shows.
 */
public class AppInfoController {

    /** APP rows show a name and version; LINK rows show a name and open a link when tapped. */
    public enum AppInfoType {
        APP,
        LINK
    }
}
