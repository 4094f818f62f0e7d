/*
 * Answers the getPreferredLanguage action with the device's default locale. The reply is a JSON
 * object holding the bare language code under short and the full locale tag under both full and
 * value. Every other action returns false, so Cordova reports it as unknown.
 */
package com.weldero.mobile.android.plugins.awglobalization;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class AWGlobalization extends CordovaPlugin {
    private static final String TAG = "AWGlobalization";
    static String LANGUAGE_SHORT = "short";
    static String LANGUAGE_FULL = "full";
    static String VALUE = "value";

    public AWGlobalization() {
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        if ("getPreferredLanguage".equals(action)) {
            JSONObject data = new JSONObject();
            String shortLang = Locale.getDefault().getLanguage();
            // For a default locale of en_US, toString gives en_US and swapping the underscore
            // yields en-US, while the short form above is en.
            String fullLang = Locale.getDefault().toString().replace("_", "-");
            data.put(LANGUAGE_SHORT, shortLang);
            data.put(LANGUAGE_FULL, fullLang);
            data.put(VALUE, fullLang);
            callbackContext.success(data);
            return true;
        } else {
            return false;
        }
    }
}
