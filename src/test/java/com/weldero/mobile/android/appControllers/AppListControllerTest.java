package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.models.AppDataModel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The server list's rules: only enabled, installed-on-server apps are viewable; components go to their own list. */
@RunWith(RobolectricTestRunner.class)
public class AppListControllerTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void onlyViewableAppsAndLiveComponentsAreListed() throws Exception {
        File apps = rule.editableApps();
        Files.write(new File(apps, "notes/app.properties").toPath(), "displayName=Notes\nversion=1.2.0\ntype=app\nisEnabled=false\n".getBytes());
        new File(apps, "hello2").mkdir();
        Files.copy(new File(apps, "hello/index.html").toPath(), new File(apps, "hello2/index.html").toPath());
        Files.write(new File(apps, "hello2/app.properties").toPath(), "displayName=Hello 2\ntype=app\nisInstalled=false\n".getBytes());
        rule.gateway.set("offlineAccessPermitted", "false");
        rule.signIn("alice", "secret", LibraryActivity.class);

        rule.host.runUntil(() -> !AWContainerApp.mAppsListData.isEmpty(), 30000);
        assertEquals(Arrays.asList("hello"), new ArrayList<>(AWContainerApp.mAppsListData.keySet()));
        assertEquals(Arrays.asList("greeter-lib"), new ArrayList<>(AWContainerApp.mComponentsListData.keySet()));
    }

    @Test
    public void appAndComponentTypesBothComeBackFromTheCachedForm() throws Exception {
        AppDataModel both = new AppDataModel();
        both.types.addAll(Arrays.asList("app", "component"));
        JSONObject cached = new JSONObject();
        both.toJSONObject(cached);
        assertEquals(both.types, new AppDataModel(new JSONObject(cached.toString())).types);
    }
}
