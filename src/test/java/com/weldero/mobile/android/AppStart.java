package com.weldero.mobile.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, as the launcher would (README, "Starting the app"); not part of the test
 * suite. -Dapp.gateway=URL hands the app that server address as the managed configuration gatewayUrl;
 * -Dapp.seconds=N runs the app that long; -Dapp.screenshot=FILE is where the PNG of the screen goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        String gateway = System.getProperty("app.gateway");
        if (gateway != null) {
            ManagedConfigShadow.restrictions.putString("gatewayUrl", gateway);
        }
        AppHost host = new AppHost();
        host.launch();
        Activity screen = host.run(Long.getLong("app.seconds", 5) * 1000);
        File png = new File(System.getProperty("app.screenshot", "target/app-start.png"));
        AppHost.screenshot(screen, png);
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        System.out.println(AppHost.screenText(screen));
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
