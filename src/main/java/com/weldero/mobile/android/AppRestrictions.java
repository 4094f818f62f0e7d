/*
 * Applies device-management app restrictions to stored preferences. consumeRestrictions gets the
 * RestrictionsManager and walks the restrictions declared in the app manifest. When gatewayUrl is
 * declared and the managed value is non-blank, it writes that value to the "ServerAddress"
 * preference through PrefsController.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import com.weldero.mobile.android.appControllers.PrefsController;

import java.util.List;

public class AppRestrictions {
    private static final String KEY_GATEWAY = "gatewayUrl";
    private static final String TAG = "AppRestrictions";

    public AppRestrictions(){}

    public void consumeRestrictions(Context context, PrefsController prefsController) {

        RestrictionsManager restrictionsManager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        // Without the restrictions service there is nothing to read, so preferences stay
        // unchanged.
        if (restrictionsManager == null) {
            return;
        }

        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

        // Store a managed gateway URL as the server address
        List<RestrictionEntry> restrictions =
                restrictionsManager.getManifestRestrictions(
                        context.getApplicationContext().getPackageName());
        // The key must be declared in the manifest for the value to be applied; the value itself
        // comes from the admin-set bundle.
        for (RestrictionEntry entry: restrictions) {
            String key = entry.getKey();
            Log.d(TAG, "key: " + key + " | value: " + appRestrictions.getString(KEY_GATEWAY));
            if (key.equals(KEY_GATEWAY)) {
                // A value the helper rejects leaves the existing ServerAddress untouched instead
                // of clearing it.
                if(!StringUtil.isNullEmptyOrNullValue(appRestrictions.getString(KEY_GATEWAY))) {
                    prefsController.setPrefString("ServerAddress", appRestrictions.getString(KEY_GATEWAY));
                }
            }
        }


    }


}
