/*
 * Keeps the device's latest known location and reports it as "latitude longitude". startMonitoring
 * checks location permissions and, if needed, requests them through PermissionsActivity.
 * enableLocationManager then seeds mLocation from the last passive and network fixes and
 * subscribes an inner listener to network updates. The caller's callback fires once, either on
 * enabling or on denial, and is then cleared. stopMonitoring unsubscribes but keeps the last fix.
 */
package com.weldero.mobile.android.appControllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.weldero.mobile.android.activities.PermissionsActivity;

public class LocationController implements LocationListener {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String DEFAULT_LOCATION = "";
    private static volatile LocationController mInstance;
    private Location mLocation = null;
    private LocationManager mLocationManager;
    /**
     * Held so stopMonitoring removes the same listener instance that was registered.
     */
    private LocationListener mLocationListener = null;
    private LocationPermissionCallback mPermissionCallback = null;

    private LocationController() {
    }

    /**
     * Reading the volatile field into a local means the common path reads it only once.
     */
    public static LocationController getInstance() {
        LocationController result = mInstance;
        if (result == null) {
            synchronized (LocationController.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new LocationController();
                }
            }
        }
        return result;
    }

    public void startMonitoring(Activity activity, LocationPermissionCallback theCallback) {
        mPermissionCallback = theCallback;

        if (hasPermissions(PERMISSIONS, activity)) {
            enableLocationManager(activity);
        } else {
            requestPermissions(PERMISSIONS, activity);
        }
    }

    /**
     * Clearing after the call keeps onComplete to at most once per startMonitoring.
     */
    private void notifyCallback() {
        if (mPermissionCallback != null) {
            mPermissionCallback.onComplete();
            mPermissionCallback = null;
        }
    }

    /**
     * The callback fires before any fix is read, so during onComplete mLocation holds only what an
     * earlier run left, or null.
     */
    private void enableLocationManager(Activity activity) {
        notifyCallback();

        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Only the coarse permission is checked. The passive fix is taken first, and the network
        // fix replaces it when one exists.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (isNetworkEnabled) {
                // Zero minimum time and distance ask for every update the network provider
                // delivers.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);

                Location theLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (theLocation != null) {
                    mLocation = theLocation;
                }
            }
        }
    }

    /**
     * mLocation is kept, so getCoordinates still reports the last fix after stopping.
     */
    public void stopMonitoring() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

    /**
     * A fix at latitude 52.5 and longitude 13.4 yields "52.5 13.4"; with no fix yet the result is
     * the empty DEFAULT_LOCATION.
     */
    public String getCoordinates() {
        if (mLocation == null) {
            return DEFAULT_LOCATION;
        } else {
            return mLocation.getLatitude() + " " + mLocation.getLongitude();
        }
    }

    /**
     * Not registered by enableLocationManager, which subscribes the inner mLocationListener
     * instead.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public boolean hasPermissions(String[] permissions, Activity theActivity) {
        boolean result = false;
        // Before API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            PermissionsActivity p = new PermissionsActivity();
            result = p.hasPermission(permissions, theActivity);
        }
        return result;
    }

    public void requestPermissions(String[] permissions, final Activity activity) {
        new PermissionsActivity().requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {
            @Override
            public void success() {
                enableLocationManager(activity);
            }

            @Override
            public void error() {
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                stopMonitoring();
                notifyCallback();
            }
        });
    }

    public interface LocationPermissionCallback {
        void onComplete();
    }
}
