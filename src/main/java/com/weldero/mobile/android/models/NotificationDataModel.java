/*
 * Holds one push notification and converts it between an Android Bundle, a flat JSON object and a
 * nested gateway JSON message. The Bundle and flat-JSON forms each have a constructor that reads
 * them and a method that writes them (toBundle, toJSONObject), so a model can be saved and
 * rebuilt. fillFromGatewayJSON updates an existing instance from the nested message and marks it
 * unread. Ordering, equality and hashing all use only the created timestamp, so two notifications
 * with the same created value count as the same item.
 */
package com.weldero.mobile.android.models;

import android.os.Bundle;

import com.weldero.mobile.android.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDataModel implements Comparable<NotificationDataModel> {
    private static final String TAG = "notificationDataModel";

    // Events in notification messages
    public static final String kEventInstalled   = "app_installed";
    public static final String kEventUpgraded    = "app_upgraded";
    public static final String kEventDowngraded  = "app_downgraded";
    public static final String kEventUninstalled = "app_uninstalled";

    // Primary key
    public long created;

    public String summary;

    public boolean read;

    public String event;
    public String target;
    public String gcmId;
    /**
     * Boxed, but every constructor gives it a value, so toBundle and toJSONObject never meet null
     * here.
     */
    public Long seqNo;
    public String message;

    public String title;
    public String body;

    public String positiveUrl;
    public String negativeUrl;

    /**
     * Every string starts empty rather than null, and created is -1 as the no-timestamp marker.
     */
    public NotificationDataModel() {
        summary      = "";
        event        = "";
        target       = "";
        gcmId      = "";
        seqNo        = 0L;
        message      = "";
        title        = "";
        body         = "";
        positiveUrl  = "";
        negativeUrl  = "";
        created      = -1L;
        read         = false;
    }

    // Used for setting up the model from a Bundle
    public NotificationDataModel(Bundle theBundle) {
        // Title and body sit in a nested "notification" Bundle, which may be absent.
        Bundle tempBundle = theBundle.getBundle("notification");

        summary      = theBundle.getString("summary", "");
        event        = theBundle.getString("event", "");
        target       = theBundle.getString("aw_target_app", "");
        gcmId        = theBundle.getString("gcmId", "");
        // Long.decode also accepts forms such as "0x1F" or "#1F", and throws NumberFormatException
        // on text that is not a number.
        seqNo        = Long.decode(theBundle.getString("seqNo", "0"));
        message      = theBundle.getString("message", "");
        if (tempBundle != null) {
            // There is no default here, so a nested Bundle without "title" or "body" leaves that
            // field null rather than empty.
            title        = tempBundle.getString("title");
            body         = tempBundle.getString("body");
        } else {
            title = "";
            body = "";
        }
        positiveUrl  = theBundle.getString("positiveUrl", "");
        negativeUrl  = theBundle.getString("negativeUrl", "");
        created      = Long.decode(theBundle.getString("created", "-1"));
        read         = theBundle.getBoolean("read", false);

        // Timestamps given in seconds are converted to milliseconds
        if(created < 1000000000000L) {
            // For example, 1500000000 seconds becomes 1500000000000 ms. The missing-value default
            // of -1 also passes the test and becomes -1000.
            created = created * 1000;
        }
    }

    /**
     * Writes the same keys the Bundle constructor reads, including the nested "notification"
     * Bundle and the "aw_target_app" key for target.
     */
    public Bundle toBundle() {
        Bundle tempBundle;
        Bundle retVal = new Bundle();

        tempBundle = new Bundle();
        tempBundle.putString("title", title);
        tempBundle.putString("body", body);

        retVal.putBundle("notification", tempBundle);

        retVal.putString("summary", summary);
        retVal.putString("event", event);
        retVal.putString("aw_target_app", target);
        retVal.putString("gcmId", gcmId);
        // Numbers are stored as strings because the Bundle constructor reads them back with
        // Long.decode.
        retVal.putString("seqNo", Long.toString(seqNo));
        retVal.putString("message", message);
        retVal.putString("positiveUrl", positiveUrl);
        retVal.putString("negativeUrl", negativeUrl);
        retVal.putString("created", Long.toString(created));
        retVal.putBoolean("read", read);

        return(retVal);
    }

    /**
     * Reads flat keys, with target under "target". Unlike the other readers, it does not convert a
     * created value given in seconds.
     */
    public NotificationDataModel(JSONObject theResponseBody) {
        summary      = theResponseBody.optString("summary", "");
        event        = theResponseBody.optString("event", "");
        target       = theResponseBody.optString("target", "");
        gcmId        = theResponseBody.optString("gcmId", "");
        seqNo        = theResponseBody.optLong("seqNo", 0);
        message      = theResponseBody.optString("message", "");
        title        = theResponseBody.optString("title", "");
        body         = theResponseBody.optString("body", "");
        positiveUrl  = theResponseBody.optString("positiveUrl", "");
        negativeUrl  = theResponseBody.optString("negativeUrl", "");
        created      = theResponseBody.optLong("created", -1);
        read         = theResponseBody.optBoolean("read", false);
    }

    /**
     * Updates this instance in place from a message with optional "notification", "data", "seqNo"
     * and "registration_ids" parts; any part that is missing leaves those fields as they were.
     */
    public void fillFromGatewayJSON(JSONObject theJSObj) {
        try {
            if (theJSObj.has("notification")) {
                JSONObject tempJSON = theJSObj.getJSONObject("notification");
                title = tempJSON.optString("title", "");
                // title is reset to empty when missing, but body and both URLs keep their current
                // values.
                body = tempJSON.optString("body", body);
                positiveUrl = tempJSON.optString("positiveUrl", positiveUrl);
                negativeUrl = tempJSON.optString("negativeUrl", negativeUrl);
            } else {
                DebugLog.d(TAG, "no notification on item");
            }

            if (theJSObj.has("data")) {
                JSONObject tempJSON = theJSObj.getJSONObject("data");
                summary = tempJSON.optString("summary", "");
                seqNo = tempJSON.optLong("seqNo", 0);
                created = tempJSON.optLong("created", -1);
                message = tempJSON.optString("message", "");
                target = tempJSON.optString("target", "");
                event = tempJSON.optString("event", "");
            } else {
                DebugLog.d(TAG, "no data on notification item");
            }

            // A top-level seqNo overrides the one read from "data" just above.
            if (theJSObj.has("seqNo")) {
                seqNo = theJSObj.optLong("seqNo", 0);
            }

            if (theJSObj.has("registration_ids")) {
                JSONArray tempJSON = theJSObj.getJSONArray("registration_ids");
                // Takes only the first registration id. An empty array gives an empty string.
                gcmId = tempJSON.optString(0);
            }

            // Timestamps given in seconds are converted to milliseconds
            if(created < 1000000000000L) {
                created = created * 1000;
            }

            // mark as unread
            read = false;

        } catch (JSONException e) {
            // Thrown when "notification" or "data" is not an object, or "registration_ids" is not
            // an array. Fields assigned before that point keep their new values, and the seconds
            // conversion and unread flag are skipped.
            DebugLog.d(TAG, "Configure event", e);
        }

    }

    /**
     * Adds the flat keys that the JSON constructor reads into the caller's object, overwriting any
     * with the same name.
     */
    public void toJSONObject(JSONObject theJSObj) {
        try {
            theJSObj.put("summary", summary);
            theJSObj.put("event", event);
            theJSObj.put("target", target);
            theJSObj.put("gcmId", gcmId);
            theJSObj.put("seqNo", seqNo);
            theJSObj.put("message", message);
            theJSObj.put("title", title);
            theJSObj.put("body", body);
            theJSObj.put("positiveUrl", positiveUrl);
            theJSObj.put("negativeUrl", negativeUrl);
            theJSObj.put("created", created);
            theJSObj.put("read", read);
        } catch (JSONException e) {
            DebugLog.d(TAG, "to JSON", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationDataModel that = (NotificationDataModel) o;

        // Equality is decided only by created, consistent with compareTo and hashCode.
        return compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into an int the same way Long.hashCode does.
        return (int) (created ^ (created >>> 32));
    }

    @Override
    public int compareTo(NotificationDataModel another) {
        // Sorts ascending by created, so older notifications come first.
        return created > another.created ? 1 : (created < another.created ? -1 : 0);
    }
}
