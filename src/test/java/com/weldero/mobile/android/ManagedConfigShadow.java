package com.weldero.mobile.android;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The managed configuration (app restrictions) as a device hands it over: an empty Bundle when none is set, where
 * Robolectric's own shadow answers null. A run sets {@link #restrictions} before the app starts;
 * GatewayRule.resetProcess empties it before each test.
 */
@Implements(RestrictionsManager.class)
public class ManagedConfigShadow {
    public static Bundle restrictions = new Bundle();

    @Implementation
    protected Bundle getApplicationRestrictions() {
        return restrictions;
    }
}
