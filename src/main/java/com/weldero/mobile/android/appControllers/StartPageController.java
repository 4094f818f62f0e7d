/*
 * Saves and reads which screen the app opens on. The StartScreenOptions enum is mapped to the
 * library or activity preference strings, which are stored under startScreen.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

public class StartPageController {
    private String START_PAGE_KEY = "startScreen";
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    public String getStartPage()
    {
        // Falls back to library when nothing is stored.
        return mPrefsController.getPrefString(START_PAGE_KEY, PrefsController.kPrefStartScreenLibrary);
    }

    public void setStartScreen(StartScreenOptions startPage)
    {
        String startScreen = enumToString(startPage);
        mPrefsController.setPrefString(START_PAGE_KEY, startScreen);
    }

    public String getScreenName(StartScreenOptions startPage)
    {
        return enumToString(startPage);
    }

    /**
     * Only ACTIVITY maps to activity, and LIBRARY and anything else reaching default map to
     * library. A null argument throws NullPointerException at the switch.
     */
    private String enumToString(StartScreenOptions startPage)
    {
        String startScreen;

        switch (startPage)
        {
            case ACTIVITY:
                startScreen = PrefsController.kPrefStartScreenActivity;
                break;
            case LIBRARY:
            default:
                startScreen = PrefsController.kPrefStartScreenLibrary;
                break;
        }
        return startScreen;
    }

    public enum StartScreenOptions { LIBRARY, ACTIVITY }
}
