/*
 * Describes one row in a settings list: an identifier, a display title, an optional subtitle and
 * the Intent to launch for that row. All fields have setters, so a row can be changed after it is
 * built.
 */
package com.weldero.mobile.android.models;

import android.content.Intent;

public class SettingsRowModel {
    public static final String TAG = "SettingsRowModel";

    private String        mIdentifier;
    private String        mDisplayTitle;
    private String        mSubtitle;
    private Intent        mIntent;

    /**
     * The subtitle is not set here and stays null until setSubtitle is called.
     */
    public SettingsRowModel(String theIdentifier, String theDisplayTitle, Intent theIntent) {
        setIdentifier(theIdentifier);
        setDisplayTitle(theDisplayTitle);
        setIntent(theIntent);
    }

    public void setIdentifier(String theValue) {
        mIdentifier = theValue;
    }

    public void setDisplayTitle(String theValue) {
        mDisplayTitle = theValue;
    }

    public void setSubtitle(String theValue) {
        mSubtitle = theValue;
    }

    public void setIntent(Intent theValue) {
        mIntent = theValue;
    }

    public String getIdentifier() {
        return(this.mIdentifier);
    }

    public String getDisplayTitle() {
        return(this.mDisplayTitle);
    }

    public String getSubtitle() {
        return(this.mSubtitle);
    }

    public Intent getIntent() {
        return(this.mIntent);
    }
}
