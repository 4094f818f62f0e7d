/*
 * Describes one selectable choice on the start-page settings screen. It pairs a
 * StartPageController.StartScreenOptions value with its display title and a selected flag that
 * callers toggle as the user picks an option.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.StartPageController;

public class StartPageRowModel {
    /**
     * The tag string is taken from SettingsRowModel's class name.
     */
    public static final String TAG = SettingsRowModel.class.getSimpleName();

    private StartPageController.StartScreenOptions mIdentifier;
    private String             mDisplayTitle;
    private boolean            mSelected;

    public StartPageRowModel(StartPageController.StartScreenOptions theIdentifier, String theDisplayTitle, boolean theSelected) {
        // Initialised first, then overwritten by setSelected below with the value passed in.
        mSelected = false;

        setIdentifier(theIdentifier);
        setDisplayTitle(theDisplayTitle);
        setSelected(theSelected);
    }

    public void setIdentifier(StartPageController.StartScreenOptions theValue) {
        mIdentifier = theValue;
    }

    public void setDisplayTitle(String theValue) {
        mDisplayTitle = theValue;
    }

    public StartPageController.StartScreenOptions getIdentifier() {
        return mIdentifier;
    }

    public String getDisplayTitle() {
        return(this.mDisplayTitle);
    }

    public void setSelected(boolean theSelected) {
        mSelected = theSelected;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
