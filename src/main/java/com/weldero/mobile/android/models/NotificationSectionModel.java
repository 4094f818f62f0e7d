/*
 * Groups notifications under one list section. It pairs a section value and its display title with
 * a list that starts empty and that callers fill.
 */
package com.weldero.mobile.android.models;

import java.util.ArrayList;

public class NotificationSectionModel {
    public NotificationsRowModel.SECTION mSection;
    public String                        mTitle;
    public ArrayList<NotificationDataModel> mNotificationDataModels;

    public NotificationSectionModel(NotificationsRowModel.SECTION theSection, String theTitle) {
        mNotificationDataModels = new ArrayList<>();
        mSection = theSection;
        mTitle   = theTitle;
    }
}
