package com.weldero.mobile.android.models;

import android.content.Intent;

import java.io.Serializable;

/**
 * A settings update carried in an intent under the extra "settings.update".
 */
public class SettingsUpdate implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String EXTRA_SETTINGS_UPDATE = "settings.update";

    /** Returns null when the intent is null or carries no settings update. */
    public static SettingsUpdate getSettingsUpdate(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object extra = intent.getSerializableExtra(EXTRA_SETTINGS_UPDATE);
        return (extra instanceof SettingsUpdate) ? (SettingsUpdate) extra : null;
    }
}
