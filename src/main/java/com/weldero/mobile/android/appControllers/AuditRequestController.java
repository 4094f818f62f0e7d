/*
 * Sends audit records for app-list, install, upgrade, uninstall, setting, server and user-session
 * events to the server as a JSON POST. auditEvent turns an AuditEvent into a wire event name and a
 * details string, then passes them to requestAuditLog. requestAuditLog fills in the app name,
 * version, username and client ID, and starts an HttpRequestTask. The task's completion goes to
 * handlePostResponse, which reports success or a reason string through an AuditRequestCallback.
 * The shared instance is built on the first getInstance call, and its localized texts are read
 * from string resources at that moment, so the application context must already exist by then.
 */
package com.weldero.mobile.android.appControllers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AuditRequestController
{
    private static final String TAG = AuditRequestController.class.getSimpleName();
    private static AuditRequestController mInstance;

    public enum AuditEvent
    {ListApps, InstallApp, UpgradeApp, UninstallApp, SettingUpdate, ServerChange, UserLogin, UserLogout, LoginFailure, UserChange, UserConcurrentSessionTerminated}

    /**
     * JSON keys of the posted audit body; renaming any of them changes the field names the server
     * receives.
     */
    private String kAppName = "appName";
    private String kVersion = "version";
    private String kEventType = "eventType";
    private String kUsername = "username";
    private String kClientID = "clientID";
    private String kDetails = "details";

    /**
     * Each event has a wire name sent as eventType, and app and setting events also have a
     * localized prefix for their details, loaded from resources when the instance is constructed.
     */
    private String kListApps = "ListingApps";
    private String listAppsText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_list_apps);
    private String kInstallApp = "InstallApp";
    private String installAppText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_install_app);
    private String kUpgradeApp = "UpgradeApp";
    private String upgradeAppText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_upgrade_app);
    private String kUninstallApp = "UninstallApp";
    private String uninstallAppText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_uninstall_app);
    private String kSettingUpdate = "SettingUpdate";
    private String settingUpdateText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_setting_change);
    private String kServerChange = "ServerChange";
    private String serverChangeText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_server_change);

    private String kUserLogin = "UserLogin";
    private String kUserLogout = "UserLogout";
    private String kLoginFailure = "LoginFailure";
    private String kUserChange = "UserChange";
    private String kUserConcurrentSessionTerminated = "UserConcurrentSessionTerminated";

    /**
     * Holds the callback of the most recently handled response; handlePostResponse overwrites it
     * on every call before using it.
     */
    private AuditRequestCallback mCallback = null;

    private AuditRequestController()
    {
    }

    /**
     * Holder class: the JVM initialises it, and so builds the instance, only on the first
     * getInstance call, and class initialisation makes that creation happen once even across
     * threads.
     */
    private static class SingletonHelper
    {
        private static final AuditRequestController INSTANCE = new AuditRequestController();
    }

    public static AuditRequestController getInstance()
    {

        return SingletonHelper.INSTANCE;
    }

    /**
     * Reads the version name of the current activity's package; if the package lookup fails it
     * logs the error and returns an empty string. Used when a caller passes a null version.
     */
    private String getVersion()
    {
        String version = "";
        try
        {
            PackageInfo pInfo = AWContainerApp.Application.currentActivity.getPackageManager()
                    .getPackageInfo(AWContainerApp.Application.currentActivity.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        return version;
    }

    /**
     * Same package lookup as getVersion, but returns the package name, which is used as the app
     * name when the caller gives none.
     */
    private String getAppName()
    {
        String packageName = "";
        try
        {
            PackageInfo pInfo = AWContainerApp.Application.currentActivity.getPackageManager()
                    .getPackageInfo(AWContainerApp.Application.currentActivity.getPackageName(), 0);
            packageName = pInfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        return packageName;
    }

    /**
     * Maps each event to the eventType string sent to the server. Most match the enum name, but
     * ListApps is sent as "ListingApps". The default branch would yield an empty string, which
     * requestAuditLog rejects.
     */
    private String getAuditEventName(AuditEvent event)
    {
        String eventName = "";
        switch (event)
        {
        case ListApps:
            eventName = kListApps;
            break;
        case InstallApp:
            eventName = kInstallApp;
            break;
        case UpgradeApp:
            eventName = kUpgradeApp;
            break;
        case UninstallApp:
            eventName = kUninstallApp;
            break;
        case SettingUpdate:
            eventName = kSettingUpdate;
            break;
        case ServerChange:
            eventName = kServerChange;
            break;
        case UserLogin:
            eventName = kUserLogin;
            break;
        case UserLogout:
            eventName = kUserLogout;
            break;
        case LoginFailure:
            eventName = kLoginFailure;
            break;
        case UserChange:
            eventName = kUserChange;
            break;
        case UserConcurrentSessionTerminated:
            eventName = kUserConcurrentSessionTerminated;
            break;
        default:
            break;
        }
        return eventName;
    }

    /**
     * App and setting events get their localized prefix, a space and the data; for example,
     * InstallApp with "Maps" becomes the install text followed by " Maps". User-session events
     * pass the data through unchanged.
     */
    private String getAuditEventDetails(AuditEvent event, String data)
    {
        String details = "";
        switch (event)
        {
        case ListApps:
            details = listAppsText + " " + data;
            break;
        case InstallApp:
            details = installAppText + " " + data;
            break;
        case UpgradeApp:
            details = upgradeAppText + " " + data;
            break;
        case UninstallApp:
            details = uninstallAppText + " " + data;
            break;
        case SettingUpdate:
            details = settingUpdateText + " " + data;
            break;
        case ServerChange:
            details = serverChangeText + " " + data;
            break;
        case UserLogin:
            details = data;
            break;
        case UserLogout:
            details = data;
            break;
        case LoginFailure:
            details = data;
            break;
        case UserChange:
            details = data;
            break;
        case UserConcurrentSessionTerminated:
            details = data;
            break;
        default:
            break;
        }

        return details;
    }

    /**
     * Fire-and-forget entry point: a null appName or version is filled from this package, and the
     * outcome is only written to the debug log.
     */
    public void auditEvent(AuditEvent event, String eventData, String appName, String version)
    {
        requestAuditLog(appName, version, getAuditEventName(event), getAuditEventDetails(event, eventData), new AuditRequestCallback()
        {
            @Override
            public void onRequestComplete()
            {
                DebugLog.d(TAG, "Audit information recorded");
            }

            @Override
            public void onErrorComplete(String reason)
            {
                DebugLog.d(TAG, "Failed to log audit information : " + reason);
            }
        });
    }

    public void requestAuditLog(String appName, String version, String eventType, String details, final AuditRequestCallback callback)
    {

        // Prepare Data
        final JSONObject jsonParam = new JSONObject();
        try
        {
            // An empty or null event type stops here with an error sent to the callback, and no
            // request is made. The callback is called directly, so it must be non-null.
            if (eventType == null || eventType.isEmpty())
            {
                callback.onErrorComplete("Invalid arguements were passed ");
                return;
            }
            // A null app name or version falls back to this package's own values from the package
            // manager.
            jsonParam.put(kAppName, (appName == null ? getAppName() : appName));
            jsonParam.put(kVersion, (version == null ? getVersion() : version));
            jsonParam.put(kEventType, eventType);
            jsonParam.put(kUsername, AWContainerApp.mSessionController.getUsername());
            jsonParam.put(kClientID, AWContainerApp.mSessionController.getClientId());
            jsonParam.put(kDetails, details);
        }
        catch (Exception e)
        {
            // Any failure while building the body is reported the same way as invalid input, with
            // the exception message appended, and nothing is posted.
            callback.onErrorComplete("Invalid arguements were passed " + e.getLocalizedMessage());
            return;
        }

        // Do Request
        HttpRequestTask auditRequestTask = new HttpRequestTask();
        auditRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback()
        {
            @Override
            public void OnComplete(HttpRequestResult result)
            {
                handlePostResponse(result, callback);
            }
        });

        // The body is posted as JSON to the audit path on whatever server a new ServerController
        // returns at this moment.
        auditRequestTask.executeTask(new ServerController().getServer() + "/v3/admin/audit", "POST", jsonParam.toString(), "application/json;charset=utf-8", "", "");

    }

    public void handlePostResponse(HttpRequestResult result, AuditRequestCallback callback)
    {
        // Handle Response
        mCallback = callback;
        // A negative response code counts as failure and is also written to the debug log.
        if (result.getResponseCode() >= 0)
        {
            // Only 200 counts as success; any other status, even another 2xx, goes to
            // onErrorComplete. The reason is the result's error string if it has one, otherwise
            // the code as text, so a 500 gives "500".
            if (HttpURLConnection.HTTP_OK == result.getResponseCode())
            {
                mCallback.onRequestComplete();
            }
            else
            {
                mCallback.onErrorComplete(result.hasError() ? result.getErrorString() : "" + result.getResponseCode());
            }
        }
        else
        {
            mCallback.onErrorComplete(result.hasError() ? result.getErrorString() : "" + result.getResponseCode());
            DebugLog.d(TAG, result.hasError() ? result.getErrorString() : "" + result.getResponseCode());
        }
    }

    /**
     * Receives the outcome of one audit post: onRequestComplete on HTTP 200, or onErrorComplete
     * with a reason otherwise, including invalid input caught before sending.
     */
    public interface AuditRequestCallback
    {
        void onRequestComplete();

        void onErrorComplete(String reason);
    }

}
