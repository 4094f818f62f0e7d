package com.weldero.mobile.android.plugins.awshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** P18: enableShake answers each time the accelerometer reports a shake; disableShake or closing the app stops listening. */
@RunWith(RobolectricTestRunner.class)
public class AWShakeTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private AppViewActivity app;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** The running app on a device with an accelerometer. */
    private JsBridge start() throws Exception {
        rule.installApp("hello");
        app = rule.launchApp("hello");
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        return JsBridge.of(rule.host, app);
    }

    /** One accelerometer reading in m/s^2, delivered as the sensor delivers it. */
    private void reading(float x, float y, float z) throws Exception {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
        rule.host.run(200);
    }

    @Test
    public void shakeAnswersEnableShake() throws Exception {
        JsBridge js = start();
        String id = js.call("AWShake", "enableShake", "[]");
        rule.host.run(200);
        assertEquals(1, sensors.getListeners().size());

        reading(0f, 0f, SensorManager.GRAVITY_EARTH);      // lying still: 1 g
        reading(15f, 10f, SensorManager.GRAVITY_EARTH);    // a tilt and a jolt: about 2 g, under the threshold
        assertTrue(js.results(id).isEmpty());

        reading(25f, 12f, SensorManager.GRAVITY_EARTH);    // a shake: about 3.1 g
        assertEquals(1, js.results(id).size());
        assertEquals(PluginResult.Status.OK.ordinal(), js.results(id).get(0).getStatus());

        rule.host.run(600);
        reading(25f, 12f, SensorManager.GRAVITY_EARTH);    // the next shake
        assertEquals(2, js.results(id).size());
    }

    @Test
    public void disableShakeStopsListening() throws Exception {
        JsBridge js = start();
        String enabled = js.call("AWShake", "enableShake", "[]");
        js.call("AWShake", "disableShake", "[]");
        rule.host.run(200);
        assertTrue(sensors.getListeners().isEmpty());

        reading(30f, 20f, SensorManager.GRAVITY_EARTH);
        assertTrue(js.results(enabled).isEmpty());

        // closing the app stops it too
        js.call("AWShake", "enableShake", "[]");
        app.finish();
        rule.host.run(300);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
