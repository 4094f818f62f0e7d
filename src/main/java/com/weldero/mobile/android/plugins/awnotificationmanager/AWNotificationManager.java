/*
 * Bridges calls from the web layer to native notification features. execute matches the action
 * name, checks the arguments, then hands the work to the main app activity, the shared
 * notifications controller on AWContainerApp, a new FCMNotificationController, or a new
 * ClientSideNotifications helper. Each accepted action posts its work to the UI thread and returns
 * true at once, so JavaScript gets the result later through the callback context. Calls made from
 * the modal webview activity are refused before any action is matched. Two helpers read an
 * optional boolean flag and scan the arguments for empty strings.
 */
package com.weldero.mobile.android.plugins.awnotificationmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.fcm.ClientSideNotifications;
import com.weldero.mobile.android.fcm.FCMNotificationController;
import com.weldero.mobile.android.models.NotificationDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWNotificationManager extends CordovaPlugin {
    /**
     * Action names sent by the JavaScript side; the other actions are matched by inline string
     * literals in execute.
     */
    private static final String METHOD_REGISTER_TOPIC = "registerForTopic";
    private static final String METHOD_UNREGISTER_TOPIC = "unregisterFromTopic";
    private static final String METHOD_CREATE_CLIENTNOTIFICATION = "createClientNotification";
    private static final String METHOD_REMOVE_CLIENTNOTIFICATION = "removeClientNotification";
    private static final String METHOD_REMOVEALL_CLIENTNOTIFICATION = "removeAllClientNotifications";
    private static final String TAG = AWNotificationManager.class.getSimpleName();

    /**
     * Returns true once an action is recognised and its work is queued. Returns false for unknown
     * actions and for failed argument checks, which send an error first. Argument reads done here,
     * before queuing, can throw JSONException out of this method.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        // The class is compared exactly, so only ModalAppWebviewActivity itself is rejected, not a
        // subclass of it.
        if(activity.getClass().equals(ModalAppWebviewActivity.class)) {
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }

        // Any activity that passes the check above is cast here, so a host other than
        // AppViewActivity or its subclasses makes this cast throw ClassCastException.
        final AppViewActivity activityMain = (AppViewActivity) cordova.getActivity();

        if("enablePushNotifications".equals(action)) {
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The optional first argument falls back to false when it is missing or
                    // unreadable; see getIncludeSeqNo.
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    // The activity receives the callback context, so it decides when and how to
                    // answer.
                    activityMain.enableNotifications(callbackContext, includeSeqNo);
                }
            });
            return true;
        } else if("disablePushNotifications".equals(action)) {
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityMain.disableNotifications();
                    callbackContext.success();
                }
            });

            return true;
        } else if("getPushNotifications".equals(action)) {
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    JSONArray data = activityMain.getQueuedNotifications(includeSeqNo);
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, data);
                    // Keeping the callback lets the same JavaScript callback receive further
                    // results after this first batch.
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);
                }
            });
            return true;
        } else if("getOpeningNotification".equals(action)) {
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    // A null result is reported as an error below.
                    NotificationDataModel openingNotification = activityMain.getOpeningNotification();
                    if(openingNotification != null) {
                        // With the flag set, the answer is an object with message and seqno, plus
                        // title and body only when they are present. Without the flag it is the
                        // bare message string.
                        if(includeSeqNo) {
                            JSONObject notificationData = new JSONObject();
                            try {
                                notificationData.put("message", openingNotification.message);
                                // seqno is always sent as a string, whatever type seqNo holds.
                                notificationData.put("seqno", openingNotification.seqNo.toString());

                                if(openingNotification.title != null) {
                                    notificationData.put("title", openingNotification.title);
                                }

                                if (openingNotification.body != null) {
                                    notificationData.put("body", openingNotification.body);
                                }
                            } catch (JSONException e) {
                                DebugLog.d(TAG, e.getLocalizedMessage());
                            }
                            callbackContext.success(notificationData);
                        } else {
                            callbackContext.success(openingNotification.message);
                        }
                        // Cleared only after success has been sent; the error branch leaves the
                        // stored state untouched.
                        activityMain.clearOpeningNotification();
                    } else {
                        callbackContext.error("App was not opened by notification.");
                    }
                }
            });
            return true;
        } else if("openListener".equals(action)) {
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    // As with enablePushNotifications, answering is left to the activity, which
                    // receives the callback context.
                    activityMain.openNotificationListener(callbackContext, includeSeqNo);
                }
            });
            return true;
        } else if("removeNotification".equals(action)) {
            // Checked before queuing. isNull is true both for a missing index and for a JSON null,
            // so both are rejected synchronously with a false return.
            if(args.isNull(0)) {
                callbackContext.error("No notification seqNo provided.");
                return false;
            }

            // getString coerces non-string values, so a number 42 arrives as "42".
            final String seqNo = args.getString(0);
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The boolean returned by the shared controller decides between success and
                    // error.
                    boolean success = AWContainerApp.mNotificationsController.deleteEventFromPlugin(seqNo);
                    if(success) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("Failed to delete notification");
                    }
                }
            });
            return true;
        } else if(METHOD_REGISTER_TOPIC.equals(action)) {
            if(args.isNull(0)) {
                callbackContext.error("No topic name provided.");
                return false;
            }

            final String topicName = args.getString(0);
            activityMain.runOnUiThread(() -> {
                // A new controller is built on each call with the activity as its context, so
                // nothing is kept between calls.
                FCMNotificationController fcmNotificationController = new FCMNotificationController(activity);
                fcmNotificationController.registerForTopic(topicName);
                // Success is sent whenever registerForTopic returns without throwing. It carries
                // no result from that call.
                callbackContext.success();

            });
            return true;
        } else if(METHOD_UNREGISTER_TOPIC.equals(action)) {
            if(args.isNull(0)) {
                callbackContext.error("No topic name provided.");
                return false;
            }

            final String topicName = args.getString(0);
            activityMain.runOnUiThread(() -> {
                FCMNotificationController fcmNotificationController = new FCMNotificationController(activity);
                fcmNotificationController.unregisterFromTopic(topicName);
                callbackContext.success();
            });
            return true;
        } else if (METHOD_CREATE_CLIENTNOTIFICATION.equals(action)) {
            // Needs at least four arguments: title, body, icon URL and seconds. No argument may be
            // an empty string, and checkIfArgsHasEmptyValues scans every element, including any
            // beyond the fourth.
            if (args.isNull(0) || args.length() < 4 || (checkIfArgsHasEmptyValues(args))) {
                callbackContext.error("Please provide all parameters. See documentation for me information");
                return false;
            }
            String title = args.getString(0);
            String body = args.getString(1);
            String iconUrl = args.getString(2);
            String secondsInString = args.getString(3);

            // Seconds default to 0 when the fourth argument is not an integer string. For example,
            // "5" gives 5, while "5.5" or "soon" gives 0.
            int seconds = 0;
            try {
                seconds = Integer.parseInt(secondsInString);
            } catch (NumberFormatException e) {
                // not a number: keep 0 seconds
            }
            // seconds is reassigned above and so cannot be captured by the lambda. This final copy
            // can be.
            final int sec = seconds;

            activityMain.runOnUiThread(() -> {
                ClientSideNotifications csn = new ClientSideNotifications(activity);
                csn.createClientSideNotification(title, title, body, sec);
                callbackContext.success();
            });
            return true;
        } else if (METHOD_REMOVE_CLIENTNOTIFICATION.equals(action)) {
            // Needs a non-null first argument as the id. An empty string in any argument,
            // including later ones, also causes rejection.
            if (args.isNull(0) || args.length() < 1 || (checkIfArgsHasEmptyValues(args))) {
                callbackContext.error("Please provide all parameters. See documentation for me information.");
                return false;
            }
            String id = args.getString(0);

            activityMain.runOnUiThread(() -> {
                ClientSideNotifications csn = new ClientSideNotifications(activity);
                csn.removeClientSideNotification(id);
                callbackContext.success();
            });
            return true;
        } else if (METHOD_REMOVEALL_CLIENTNOTIFICATION.equals(action)){
            // Takes no arguments, so nothing is checked before queuing.
            activityMain.runOnUiThread(() -> {
                ClientSideNotifications csn = new ClientSideNotifications(activity);
                csn.removeAllClientSideNotifications();
                callbackContext.success();
            });
            return true;
        } else {
            // Unknown actions return here without touching the callback.
            return false;
        }
    }

    /**
     * Reads args[index] as a boolean. Returns false when the index is past the end or the value
     * cannot be read as a boolean. For example, [] gives false and [true] gives true. Read
     * failures are only logged.
     */
    private boolean getIncludeSeqNo(JSONArray args, int index) {
        boolean includeSeqNo = false;
        if(args.length() > index) {
            try {
                includeSeqNo = args.getBoolean(index);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }
        return includeSeqNo;
    }

    /**
     * Package-private. Stops at the first element whose string form is empty and returns true;
     * otherwise returns false after checking every element. An empty array gives false. A
     * JSONException from getString propagates to execute's caller.
     */
    boolean checkIfArgsHasEmptyValues(JSONArray args) throws JSONException {
        for (int i = 0; i < args.length(); i++) {
            if (args.getString(i).equals("")) {
                return true;
            }
        }
        return false;
    }
}
