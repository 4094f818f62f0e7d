/*
 * Tests whether a sign-in reports the device's position. lastKnownLocation puts a fix on
 * Robolectric's shadow LocationManager for the passive provider. Each test sets permissions and
 * the fix, turns offline access off on the gateway, signs in, and reads clientInfo from the first
 * session the gateway recorded. Both tests use the same fix, so the only thing that differs
 * between their results is the permission.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.activities.LibraryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** E5: with the location permission granted, the device's coordinates go into clientInfo.location of the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private static void lastKnownLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
    }

    @Test
    public void signInSendsCoordinates() throws Exception {
        // Grants exactly the permissions that LocationController lists.
        shadowOf(AppHost.app()).grantPermissions(LocationController.PERMISSIONS);
        lastKnownLocation(43.5, -80.25);
        rule.gateway.set("offlineAccessPermitted", "false");

        rule.signIn("alice", "secret", LibraryActivity.class);
        // Latitude and longitude are joined by one space: 43.5 and -80.25 give "43.5 -80.25".
        assertEquals("43.5 -80.25", ((Map<?, ?>) rule.gateway.sessions().get(0).clientInfo).get("location"));
    }

    @Test
    public void deniedPermissionSignsInWithoutCoordinates() throws Exception {
        rule.host.grantPermissions = false;
        // The fix is still in place, so the empty value below comes from the refused permission,
        // not from a missing location.
        lastKnownLocation(43.5, -80.25);
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);
        // When the permission is denied, the key is still sent, holding an empty string.
        assertEquals("", ((Map<?, ?>) rule.gateway.sessions().get(0).clientInfo).get("location"));
    }
}
