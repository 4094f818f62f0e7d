/*
 * Holds the signed-in user's profile as strings read from a JSON object, with reset() returning
 * every field to empty. getBestFamiliarName picks a display name from these fields in a fixed
 * order of preference. If all of them are blank, it falls back to a stored preference, with the
 * session controller's username as that preference's default.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.StringUtil;

import org.json.JSONObject;

public class UserDataModel {
    public String phone;
    public String title;
    public String email;
    public String userID;
    public String userName;
    public String admin;
    public String isOTAG;
    public String fullName;
    public String lastName;
    public String firstName;

    public static final String kUserName = "userName";

    public UserDataModel() {
        reset();
    }

    public void reset() {
        firstName = "";
        lastName  = "";
        fullName  = "";
        isOTAG    = "";
        admin     = "";
        userName  = "";
        userID    = "";
        email     = "";
        title     = "";
        phone     = "";
    }

    /**
     * Replaces every field. A missing key gives an empty string rather than keeping the old value.
     */
    public void loadFromJSONObject(JSONObject theObject) {
        firstName = theObject.optString("firstName", "");
        lastName  = theObject.optString("lastName", "");
        fullName  = theObject.optString("fullName", "");
        isOTAG    = theObject.optString("isOTAG", "");
        admin     = theObject.optString("admin", "");
        userName  = theObject.optString("userName", "");
        userID    = theObject.optString("userID", "");
        email     = theObject.optString("email", "");
        title     = theObject.optString("title", "");
        phone     = theObject.optString("phone", "");
    }

    /**
     * Returns the first of firstName, fullName, userName and userID that
     * StringUtil.isNullEmptyOrNullValue does not reject. For example, with firstName empty and
     * fullName "Ann Lee", the result is "Ann Lee".
     */
    public String getBestFamiliarName() {
        String retVal = null;

        if (!(StringUtil.isNullEmptyOrNullValue(firstName))) {
            retVal = firstName;
        } else if (!(StringUtil.isNullEmptyOrNullValue(fullName))) {
            retVal = fullName;
        } else if (!(StringUtil.isNullEmptyOrNullValue(userName))) {
            retVal = userName;
        } else if (!(StringUtil.isNullEmptyOrNullValue(userID))) {
            retVal = userID;
        }

        // Reached only when all four fields were rejected. It then reads the "firstName"
        // preference, using the session username as the default.
        if (null == retVal) {
            retVal = AWContainerApp.mPrefsController.getPrefString("firstName",
                    AWContainerApp.mSessionController.getUsername());
        }

        return(retVal);
    }
}
