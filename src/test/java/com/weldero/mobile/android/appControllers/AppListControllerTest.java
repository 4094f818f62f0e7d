/*
 * Checks how the server's list is filtered into AWContainerApp.mAppsListData and
 * mComponentsListData. It also checks the callback answers and the cached form of the list. One
 * test edits server app folders before sign-in and compares the map keys. Another ends the server
 * session so the list request gets a 401 with no body, then counts the callback answers. A third
 * holds the apps-cache loader with AppHost.holdNextTask to read hello's status before and after
 * that cache loads. The last round-trips an AppDataModel through JSON.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.EditText;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.models.AppDataModel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The server list's rules: only enabled, installed-on-server apps are viewable; components go to their own list. */
@RunWith(RobolectricTestRunner.class)
public class AppListControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void onlyViewableAppsAndLiveComponentsAreListed() throws Exception {
        File apps = rule.editableApps();
        // notes is disabled on the server and hello2 is marked not installed there, so neither may
        // be listed.
        Files.write(new File(apps, "notes/app.properties").toPath(), "displayName=Notes\nversion=1.2.0\ntype=app\nisEnabled=false\n".getBytes());
        new File(apps, "hello2").mkdir();
        // hello2 reuses hello's page, so it differs only in its properties.
        Files.copy(new File(apps, "hello/index.html").toPath(), new File(apps, "hello2/index.html").toPath());
        Files.write(new File(apps, "hello2/app.properties").toPath(), "displayName=Hello 2\ntype=app\nisInstalled=false\n".getBytes());
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);

        rule.host.runUntil(() -> !AWContainerApp.mAppsListData.isEmpty(), 30000);
        // Key lists are compared whole, so any extra app or component fails the test.
        assertEquals(Arrays.asList("hello"), new ArrayList<>(AWContainerApp.mAppsListData.keySet()));
        assertEquals(Arrays.asList("greeter-lib"), new ArrayList<>(AWContainerApp.mComponentsListData.keySet()));
    }

    @Test
    public void listWithoutBodyAnswersOnceWithTheInstalledApps() throws Exception {
        rule.installApp("hello");
        // the session ends on the server, so the list request gets a 401 without a body
        HttpURLConnection logout = (HttpURLConnection) new URL(rule.gateway.url() + "/v3/admin/auth").openConnection();
        logout.setRequestMethod("DELETE");
        logout.setRequestProperty("otagtoken", AWContainerApp.mSessionController.getOtagToken());
        assertEquals(200, logout.getResponseCode());

        List<String> answers = new ArrayList<>();
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            @Override public void onLoaded() {
                answers.add("loaded");
            }
            @Override public void onError() {
                answers.add("error");
            }
        });
        rule.host.runUntil(() -> !answers.isEmpty(), 30000);
        // After the first answer the host runs 500 ms more, so a second callback would be caught;
        // exactly one loaded is expected.
        rule.host.run(500);
        assertEquals(Arrays.asList("loaded"), answers);
        // The failed fetch must leave hello installed.
        assertEquals("installed", AWContainerApp.mAppsListData.get("hello").installStatus);
    }

    @Test
    public void appsCacheReadAfterTheComponentsCacheStillCountsInstalledApps() throws Exception {
        rule.installApp("hello");
        rule.host.run(1000); // the cache files are written
        AppHost later = rule.restart();
        later.launch();
        later.runUntil(LoginActivity.class, 30000);
        // The activity run returns is used as the login screen, and only the password is typed
        // into it.
        Activity login = later.run(300);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        // the apps cache is read last, after the components cache
        Runnable[] appsCache = AppHost.holdNextTask("com.weldero.mobile.android.appControllers.AppListController$CacheLoader.");
        login.findViewById(R.id.login_button).performClick();
        // The held task marks the point where the components cache has been read but the apps
        // cache has not.
        later.runUntil(() -> appsCache[0] != null, 30000);
        later.runUntil(() -> AWContainerApp.mAppsListData.containsKey("hello"), 3000);
        // The status is recorded while the apps cache is still held, or null if hello is absent;
        // it must not be installable.
        String before = AWContainerApp.mAppsListData.containsKey("hello") ? AWContainerApp.mAppsListData.get("hello").installStatus : null;
        // Releasing the held loader on the AsyncTask pool lets the start go on to the library.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(appsCache[0]);
        later.runUntil(LibraryActivity.class, 30000);
        later.runUntil(() -> AWContainerApp.mAppsListData.containsKey("hello"), 30000);
        assertNotEquals("installable", before);
        assertEquals("installed", AWContainerApp.mAppsListData.get("hello").installStatus);
    }

    @Test
    public void appAndComponentTypesBothComeBackFromTheCachedForm() throws Exception {
        // A model with both types is written to JSON, turned into text and parsed back; the types
        // must compare equal afterwards.
        AppDataModel both = new AppDataModel();
        both.types.addAll(Arrays.asList("app", "component"));
        JSONObject cached = new JSONObject();
        both.toJSONObject(cached);
        assertEquals(both.types, new AppDataModel(new JSONObject(cached.toString())).types);
    }
}
