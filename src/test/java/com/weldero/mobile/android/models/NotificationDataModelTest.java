/*
 * Checks that a NotificationDataModel filled from gateway JSON survives toBundle and the Bundle
 * constructor unchanged. Robolectric supplies the Android Bundle and org.json classes the model
 * uses.
 */
package com.weldero.mobile.android.models;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationDataModelTest {
    /** An event handed on in a Bundle (to an app, through the start screen) comes back whole, its target too. */
    @Test
    public void bundleRoundTripKeepsTheEvent() throws Exception {
        NotificationDataModel event = new NotificationDataModel();
        event.fillFromGatewayJSON(new JSONObject("{\"notification\":{\"title\":\"T\",\"body\":\"B\"},"
                + "\"data\":{\"target\":\"hello\",\"message\":\"m\",\"created\":1700000000,\"seqNo\":3},\"seqNo\":7}"));
        NotificationDataModel back = new NotificationDataModel(event.toBundle());
        JSONObject a = new JSONObject();
        JSONObject b = new JSONObject();
        event.toJSONObject(a);
        back.toJSONObject(b);
        // Comparing both JSON renderings covers every field toJSONObject writes, not just the
        // three asserted after.
        assertEquals(a.toString(), b.toString());
        assertEquals("hello", back.target);
        // The top-level seqNo (7) is kept rather than data's (3), and created 1700000000 in
        // seconds comes back as 1700000000000 milliseconds.
        assertEquals(7L, (long) back.seqNo);
        assertEquals(1700000000000L, back.created);
    }
}
