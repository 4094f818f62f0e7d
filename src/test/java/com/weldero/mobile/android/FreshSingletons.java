package com.weldero.mobile.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps static fields from one test to the next; before each test's app is created, this drops the
 * app's process-wide singletons (GatewayRule.resetProcess), so that AWContainerApp builds them anew (no session or
 * state of an earlier test).
 */
public class FreshSingletons implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Class.forName("com.weldero.mobile.android.GatewayRule", true, Thread.currentThread().getContextClassLoader())
                    .getMethod("resetProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
