package com.weldero.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.AutoLogoutActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.appControllers.ServerController;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import gateway.Session;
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
    }

    @Override
    protected void after() {
        try {
            settle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        gateway.stop();
        resetProcess();
    }

    /** Lets the requests under way finish, so that none answers into a later start or test. */
    private void settle() throws Exception {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            host.run(200);
            if (background.getActiveCount() == 0 && background.getQueue().isEmpty()
                    && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
    }

    private static final String[] SINGLETONS = {"appControllers.SessionController", "appControllers.MDMPolicyController",
            "models.MdmPolicyDataModel", "appControllers.LocationController", "appControllers.AppListController",
            "appControllers.NotificationsController", "appControllers.LauncherController", "appControllers.ComponentManager",
            "appControllers.FileManager", "appControllers.GatewayReachabilityController", "appControllers.PrefsController",
            "appControllers.AuditRequestController"};

    /**
     * Ends the app's process: Robolectric keeps static state from one test to the next, so the singletons and the
     * static idle timer start afresh, as in a new process. Files and prefs stay until the test ends. The device's
     * key store is there from the first start on.
     */
    public static void resetProcess() {
        try {
            DeviceKeyStore.install();
            if (AWContainerApp.mSessionController == null) {
                return; // no app has run in this sandbox yet
            }
            AWContainerApp.mSessionController.stopNotificationPollTimer();
            AWContainerApp.mSessionController.stopGatewayReachabilityTimer();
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
            // the file provider keeps the roots (under this test's data folder) of the process
            Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Before each test (FreshSingletons): no managed configuration, and a fresh process. */
    public static void newTest() {
        ManagedConfigShadow.restrictions = new Bundle();
        resetProcess();
    }

    /**
     * A later start of the app: the requests under way finish first (a new process gets none of their answers), then
     * a new process with the same files and prefs; returns the host of that start.
     */
    public AppHost restart() throws Exception {
        settle();
        resetProcess();
        AppHost.app().onCreate();
        return new AppHost();
    }

    /**
     * The server's next refresh token for the app's OAuth session is the given one (issued tokens often carry "+",
     * "/" and "="): the stand-in's session and the app both hold it from now on.
     */
    @SuppressWarnings("unchecked")
    public void issueRefreshToken(String token) throws Exception {
        Field sessions = StandInGateway.class.getDeclaredField("mSessions");
        sessions.setAccessible(true);
        synchronized (gateway) {
            for (Session s : (java.util.List<Session>) sessions.get(gateway)) {
                if (AWContainerApp.mSessionController.getRefreshToken().equals(s.refreshToken)) {
                    s.refreshToken = token;
                }
            }
        }
        AWContainerApp.mSessionController.setRefreshToken(token);
    }

    /** Saves the server address the way the server screen does. */
    public void saveServer() {
        new ServerController().setServer(gateway.url());
    }

    /** Launches the app and signs in on the login screen; returns the screen in front afterwards. */
    public Activity signIn(String user, String password, Class<? extends Activity> expected) throws Exception {
        saveServer();
        host.launch();
        host.runUntil(LoginActivity.class, 30000);
        Activity login = host.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return host.runUntil(expected, 30000);
    }

    /**
     * Signs in as alice (offline access off, so the library opens) unless the library is already in front, then
     * installs the example app by the command of its library row; returns the library once the app is installed.
     */
    public LibraryActivity installApp(String name) throws Exception {
        if (!(host.current() instanceof LibraryActivity)) {
            gateway.set("offlineAccessPermitted", "false");
            signIn("alice", "secret", LibraryActivity.class);
        }
        LibraryActivity library = (LibraryActivity) host.current();
        libraryRow(library, name).findViewById(R.id.lib_item_command).performClick();
        host.runUntil(() -> "installed".equals(AWContainerApp.mAppsListData.get(name).installStatus), 60000);
        return library;
    }

    /** The library's row of the app, once the list shows it. */
    public View libraryRow(LibraryActivity library, String name) throws Exception {
        ListView list = (ListView) library.findViewById(R.id.library_list);
        host.runUntil(() -> list.findViewWithTag(name) != null, 30000);
        return list.findViewWithTag(name);
    }

    /**
     * Launches the installed app as the library and the app switcher do (LauncherController.launchApp) and returns
     * its AppViewActivityN once its page has loaded (the web view's page callbacks, as the renderer gives them).
     */
    public AppViewActivity launchApp(String name) throws Exception {
        AWContainerApp.mLauncher.launchApp(host.current(), name, null, null);
        host.runUntil(() -> host.current() instanceof AppViewActivity
                && name.equals(((AppViewActivity) host.current()).getAppName()), 30000);
        AppViewActivity app = (AppViewActivity) host.current();
        pageLoaded(JsBridge.webView(app));
        host.run(200);
        return app;
    }

    /** What the renderer reports when the web view's last URL has loaded: page started, then page finished. */
    public static void pageLoaded(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    /** Calls a plugin action of the running app as the JS bridge does and returns its first result. */
    public org.apache.cordova.PluginResult exec(AppViewActivity app, String feature, String action, String jsonArgs)
            throws Exception {
        return JsBridge.of(host, app).exec(feature, action, jsonArgs);
    }

    /** A copy of the example apps that the gateway serves from now on, for a test to change. */
    public File editableApps() throws Exception {
        Path from = Paths.get("stubs/gateway-data/apps");
        Path to = Files.createTempDirectory("apps");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        gateway.set("appsDir", to.toString());
        return to.toFile();
    }

    /**
     * Pulls the library list down as a finger does, past the refresh distance, and lets go; the layout's spinner
     * animation does not run here, so its end (which calls the refresh listener) is given as the layout gives it.
     */
    public void pullToRefresh(LibraryActivity library) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) library.findViewById(R.id.library_swipe_container);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 610, 0));
        if (!swipe.isRefreshing()) {
            throw new IllegalStateException("the pull did not start a refresh");
        }
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.runUntil(() -> !swipe.isRefreshing(), 30000);
    }
}
