/*
 * Cordova plugin that tells the page each time the device is shaken. enableShake first removes any
 * earlier detector, then registers a new ShakeDetector on the default accelerometer. Its listener
 * sends a kept OK result to the callback stored by the latest execute call. disableShake
 * unregisters it and also runs on page reset and when the plugin is destroyed.
 */
package com.weldero.mobile.android.plugins.awshake;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.weldero.mobile.android.appControllers.ShakeDetector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class AWShake extends CordovaPlugin {

	private CallbackContext mCallbackContext = null;
	private static final String ACTION_ENABLE_SHAKE = "enableShake";
	private static final String ACTION_DISABLE_SHAKE = "disableShake";

	private Sensor mAccelerometer = null;
	private Activity mActivity = null;
	private SensorManager mSensorManager = null;
	private ShakeDetector mShakeDetector = null;

	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		mActivity = cordova.getActivity();
        // This is set for every action, so the shake listener replies to whichever callback
        // arrived last.
        mCallbackContext = callbackContext;

        if (ACTION_ENABLE_SHAKE.equals(action)) {
        	enableShake();
            return true;
        }
        if (ACTION_DISABLE_SHAKE.equals(action)) {
        	disableShake();
        	return true;
        }
        return false;
    }

	private void enableShake() {

		// Tearing down first keeps repeated enable calls from leaving more than one detector
		// registered.
		disableShake();
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

		if( mSensorManager != null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			// With no sensor manager or no accelerometer, nothing is registered and the page never
			// receives a result.
			if( mAccelerometer != null) {
				mShakeDetector = new ShakeDetector();
				mShakeDetector.setOnShakeListener(count -> {
					// kept, so each later shake reaches the page too
					PluginResult result = new PluginResult(PluginResult.Status.OK);
					result.setKeepCallback(true);
					mCallbackContext.sendPluginResult(result);
				});

				mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	@Override
	public void onReset() {
		disableShake();
	}

	@Override
	public void onDestroy() {
		disableShake();
	}

	private void disableShake() {
		// The sensor manager is kept, and mShakeDetector is cleared below, so a second call does
		// nothing.
		if (mSensorManager != null && mShakeDetector != null) {
			mShakeDetector.setOnShakeListener(null);
			mSensorManager.unregisterListener(mShakeDetector);
		}
		mAccelerometer = null;
		mShakeDetector = null;
	}
}
