/*
 * Blank-string checks: null or whitespace-only counts as empty, and the second check also rejects
 * the exact text null.
 */
package com.weldero.mobile.android;

public class StringUtil {

    public static boolean isNullOrEmpty(String val) {
        return( null == val || val.trim().isEmpty());
    }

    public static boolean isNullEmptyOrNullValue(String val) {
        return( null == val || val.trim().isEmpty() || "null".equals(val));
    }

}
