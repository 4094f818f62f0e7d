/*
 * Checks that AWGlobalization's getPreferredLanguage follows the JVM default locale at the moment
 * of each call. The app is installed and launched through the GatewayRule, and the plugin is
 * called through a JsBridge on that app's view. The default locale is switched between the two
 * calls, so each answer is read when the call is made.
 */
package com.weldero.mobile.android.plugins.awglobalization;

import static org.junit.Assert.assertEquals;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** P7: the preferred language as {short, full, value}, full with a hyphen. */
@RunWith(RobolectricTestRunner.class)
public class AWGlobalizationTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void preferredLanguage() throws Exception {
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);
        // The default locale is process-wide, so it is saved here and restored in the finally
        // block; otherwise later tests in the same JVM would run under de-CH.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("{\"short\":\"en\",\"full\":\"en-US\",\"value\":\"en-US\"}",
                    js.exec("AWGlobalization", "getPreferredLanguage", "[]").getMessage());
            Locale.setDefault(new Locale("de", "CH"));
            assertEquals("{\"short\":\"de\",\"full\":\"de-CH\",\"value\":\"de-CH\"}",
                    js.exec("AWGlobalization", "getPreferredLanguage", "[]").getMessage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
