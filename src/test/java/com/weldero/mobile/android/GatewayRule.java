package com.weldero.mobile.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.weldero.mobile.android.activities.AutoLogoutActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.appControllers.ServerController;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import gateway.StandInGateway;

/**
 * Starts the stand-in gateway (stubs/gateway) in-process on a free port with the example data, saves its address as
 * the server, and signs in through the app's own screens.
 */
public class GatewayRule extends ExternalResource {
    public StandInGateway gateway;
    public final AppHost host = new AppHost();

    @Override
    protected void before() throws Throwable {
        gateway = StandInGateway.start(Paths.get("stubs/gateway-data/gateway.properties"), 0);
        DeviceKeyStore.install();
        AWContainerApp.mPrefsController.init(AppHost.app());
    }

    @Override
    protected void after() {
        gateway.stop();
        resetProcess();
    }

    private static final String[] SINGLETONS = {"appControllers.SessionController", "appControllers.MDMPolicyController",
            "models.MdmPolicyDataModel", "appControllers.LocationController", "appControllers.AppListController",
            "appControllers.NotificationsController", "appControllers.LauncherController", "appControllers.ComponentManager",
            "appControllers.FileManager", "appControllers.GatewayReachabilityController", "appControllers.PrefsController"};

    /**
     * Ends the app's process: Robolectric keeps static state from one test to the next, so the singletons and the
     * static idle timer start afresh, as in a new process. Files and prefs stay until the test ends.
     */
    public static void resetProcess() {
        try {
            if (AWContainerApp.mSessionController != null) {
                AWContainerApp.mSessionController.stopNotificationPollTimer();
                AWContainerApp.mSessionController.stopGatewayReachabilityTimer();
            }
            if (AutoLogoutActivity.sharedInstance != null) {
                AutoLogoutActivity.sharedInstance.stopLogoutTimer();
                AutoLogoutActivity.sharedInstance = null;
            }
            for (String name : SINGLETONS) {
                Field field = Class.forName("com.weldero.mobile.android." + name).getDeclaredField("mInstance");
                field.setAccessible(true);
                field.set(null, null);
            }
            Field idleSince = AutoLogoutActivity.class.getDeclaredField("previousTime");
            idleSince.setAccessible(true);
            idleSince.set(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A later start of the app: the requests under way finish first (a new process gets none of their answers), then
     * a new process with the same files and prefs; returns the host of that start.
     */
    public AppHost restart() throws Exception {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            host.run(200);
            if (background.getActiveCount() == 0 && background.getQueue().isEmpty()
                    && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        resetProcess();
        AppHost.app().onCreate();
        return new AppHost();
    }

    /** Saves the server address the way the server screen does. */
    public void saveServer() {
        new ServerController().setServer(gateway.url());
    }

    /** Launches the app and signs in on the login screen; returns the screen in front afterwards. */
    public Activity signIn(String user, String password, Class<? extends Activity> expected) throws Exception {
        saveServer();
        host.launch();
        host.runUntil(LoginActivity.class, 8000);
        Activity login = host.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return host.runUntil(expected, 10000);
    }
}
