package com.weldero.mobile.android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.NotificationsController;

import java.lang.reflect.Field;

/** Helpers of the notification tests: install an app, run the poll, touch a swipe row. */
public final class Notify {
    private Notify() {
    }

    /** Installs an app of the library as its install button does, and waits until it is installed. */
    public static void install(AppHost host, String app) throws Exception {
        new AppInstallController((AWActivity) host.current(), app).startInstall();
        long end = System.currentTimeMillis() + 15000;
        while (!"installed".equals(AWContainerApp.mAppsListData.get(app).installStatus)
                && System.currentTimeMillis() < end) {
            host.run(100);
        }
    }

    /** What the poll timer does when it fires; returns when the answer is handled. */
    public static void poll(AppHost host) throws Exception {
        final boolean[] done = {false};
        AWContainerApp.mNotificationsController.loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onError() {
                done[0] = true;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            host.run(100);
        }
        host.run(300);
    }

    /** The controller is a process-wide singleton: a test starts from a new one, as a new process would. */
    public static void freshController() throws Exception {
        Field instance = NotificationsController.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AWContainerApp.mNotificationsController = NotificationsController.getInstance();
    }

    /** A finger on the row: a tap, or a swipe to the left by the given pixels. */
    public static void touch(View row, int swipeLeft) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        if (swipeLeft > 0) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 - swipeLeft, 10, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 - swipeLeft, 10, 0));
    }
}
