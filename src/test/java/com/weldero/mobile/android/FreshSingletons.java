package com.weldero.mobile.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next; before each test's app is created, this drops the
 * app's process-wide singletons, so that AWContainerApp builds them anew (no session or state of an earlier test).
 */
public class FreshSingletons implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        String[] names = {"models.MdmPolicyDataModel", "appControllers.AppListController", "appControllers.FileManager",
                "appControllers.AuditRequestController", "appControllers.SessionController", "appControllers.PrefsController",
                "appControllers.NotificationsController", "appControllers.GatewayReachabilityController",
                "appControllers.LocationController", "appControllers.LauncherController", "appControllers.MDMPolicyController",
                "appControllers.ComponentManager"};
        try {
            for (String name : names) {
                Field instance = Class.forName("com.weldero.mobile.android." + name, true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
