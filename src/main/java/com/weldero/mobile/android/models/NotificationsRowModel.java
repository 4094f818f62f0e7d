/*
 * Describes one row of the notification list: either a header or an item, together with the model,
 * display text and time section that row shows. The nested enums fix the set of time buckets and
 * row kinds.
 */
package com.weldero.mobile.android.models;

public class NotificationsRowModel {

    /**
     * Buckets run from newest to oldest, so their ordinal order is the order in which sections
     * appear.
     */
    public enum SECTION {
        NEW,
        TODAY,
        YESTERDAY,
        THIS_WEEK,
        LAST_WEEK,
        TWO_WEEKS_AGO,
        THREE_WEEKS_AGO,
        LAST_MONTH,
        OLDER
    }

    /**
     * Nothing in this class ties a row type to which of the fields below are set.
     */
    public enum ROW_TYPE {
        ITEM,
        HEADER
    }

    private NotificationDataModel mNotificationDataModel;
    private ROW_TYPE mRowType;
    private String mSectionDisplay;
    private SECTION mSection;

    public void setNotificationDataModel(NotificationDataModel theModel) {
        mNotificationDataModel = theModel;
    }

    public NotificationDataModel getNotificationDataModel() {
        return(mNotificationDataModel);
    }

    public void setRowType(ROW_TYPE theType) {
        mRowType = theType;
    }

    public ROW_TYPE getRowType() {
        return(mRowType);
    }

    public void setSectionDisplay(String theSection) {
        mSectionDisplay = theSection;
    }

    public String getSectionDisplay() {
        return(mSectionDisplay);
    }

    public void setSection(SECTION theSection) {
        mSection = theSection;
    }

    public SECTION getSection() {
        return(this.mSection);
    }
}
