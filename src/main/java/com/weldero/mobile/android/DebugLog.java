/*
 * Wraps android.util.Log in static methods that print only when both the user's debugLogging
 * preference and the build's allowDebugLogs flag are on. enableDebug loads both flags into static
 * fields, so until it runs every wrapper stays silent. It must be called again after either
 * setting changes.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldero.mobile.android.appControllers.AuditRequestController;

public class DebugLog {
    private static boolean debugMode;
    private static boolean allowLogs;

    /**
     * Compares the cached flag with the stored preference before overwriting it, so an audit event
     * recording the old and new values fires only on a change. For example, on the first call
     * debugMode is still false, so a stored true is audited as false to true.
     */
    public static void enableDebug(Context con, AppConfig appConfig) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        if(debugMode != prefs.getBoolean("debugLogging", false))
            AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate,
                String.format(AWContainerApp.Application.getApplicationContext()
                        .getString(R.string.audit_changed_debug_mode), String.valueOf(debugMode), String.valueOf(prefs.getBoolean("debugLogging", false))), null, null);
        debugMode = prefs.getBoolean("debugLogging", false);
        allowLogs = appConfig.getAllowDebugLogs();
    }

    /**
     * Every level and overload applies the same two-flag check; tag, message and throwable pass
     * through unchanged.
     */
    public static void d(String tag, String message) {
        if(debugMode && allowLogs)
            Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        if(debugMode && allowLogs)
            Log.d(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        if(debugMode && allowLogs)
            Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        if(debugMode && allowLogs)
            Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        if(debugMode && allowLogs)
            Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if(debugMode && allowLogs)
            Log.e(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        if(debugMode && allowLogs)
            Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        if(debugMode && allowLogs)
            Log.i(tag, message, throwable);
    }

    public static void v(String tag, String message) {
        if(debugMode && allowLogs)
            Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable throwable) {
        if(debugMode && allowLogs)
            Log.v(tag, message, throwable);
    }
}
