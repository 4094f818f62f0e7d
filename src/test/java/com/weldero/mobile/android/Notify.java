package com.weldero.mobile.android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.fcm.FCMService;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Helpers of the notification tests: a push as the push service delivers it, the poll, a finger on a swipe row. */
public final class Notify {
    private Notify() {
    }

    /** A push message with the given data keys and values, delivered to the app's FCMService. */
    public static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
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
        host.runUntil(() -> done[0], 15000);
        host.run(300);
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
