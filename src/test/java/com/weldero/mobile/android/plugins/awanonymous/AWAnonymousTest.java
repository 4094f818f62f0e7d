/*
 * Launches the installed app "hello" through GatewayRule and calls the AWAnonymous plugin over
 * JsBridge. It asserts that a session signed in by name reports not-anonymous and that the
 * anonymous URL equals the build's string resource.
 */
package com.weldero.mobile.android.plugins.awanonymous;

import static org.junit.Assert.assertEquals;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P20: the anonymous-mode flag follows the session's login type; the URL is the build's anonymous URL. */
@RunWith(RobolectricTestRunner.class)
public class AWAnonymousTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void namedSessionIsNotAnonymous() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        // getMessage gives the encoded message, so a boolean reads as "false"; getStrMessage below
        // gives the plain string.
        assertEquals("false", js.exec("AWAnonymous", "isAnonymousMode", "[]").getMessage());
        assertEquals(app.getString(R.string.general_build_properties_anonymous_url),
                js.exec("AWAnonymous", "getAnonymousUrl", "[]").getStrMessage());
    }
}
