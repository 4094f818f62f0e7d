package com.weldero.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, as Android would do it under Robolectric: starts the manifest's launcher activity, runs the main
 * looper while background requests finish, and starts each activity that the app asks for.
 */
public class AppHost {
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Entry requester;
    }

    private final List<Entry> mStack = new ArrayList<>();
    private Object mAnsweredRequest;
    /** How the person answers the permission dialogs: grant (default) or deny. */
    public boolean grantPermissions = true;
    /** Intents the app started that name no activity (for other apps: viewers, choosers), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Holds back the next background task (AsyncTask) started from code whose "class.method" begins with the given
     * text, so that a test decides when it runs (AsyncTask.THREAD_POOL_EXECUTOR.execute(held[0])); the others run
     * on their executors as usual.
     */
    public static Runnable[] holdNextTask(String startedFrom) {
        Runnable[] held = {null};
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            List<String> callers = new ArrayList<>();
            Arrays.stream(new Throwable().getStackTrace()).forEach(f -> callers.add(f.getClassName() + "." + f.getMethodName()));
            if (held[0] == null && callers.stream().anyMatch(c -> c.startsWith(startedFrom))) {
                held[0] = task;
            } else {
                (callers.contains("android.os.AsyncTask.execute") ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR).execute(task);
            }
        });
        return held;
    }

    public static AWContainerApp app() {
        return (AWContainerApp) RuntimeEnvironment.getApplication();
    }

    /** Resolves MAIN/LAUNCHER from the manifest and starts it. */
    public Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(main);
    }

    /** Starts an activity as Android does: the one in front pauses and stops. */
    public Activity start(Intent intent) throws ClassNotFoundException {
        return start(intent, -1);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Entry front = front();
        Entry running = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 ? running(type) : null;
        if (running != null) {
            return reorderToFront(running, front, intent);
        }
        if (front != null) {
            front.controller.pause();
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.requester = front;
        entry.controller = Robolectric.buildActivity(type, intent).setup();
        mStack.add(entry);
        if (front != null && !front.controller.get().isFinishing()) {
            front.controller.stop();
        }
        return entry.controller.get();
    }

    private Entry running(Class<? extends Activity> type) {
        for (Entry entry : mStack) {
            if (entry.controller.get().getClass() == type && !entry.controller.get().isFinishing()) {
                return entry;
            }
        }
        return null;
    }

    /** FLAG_ACTIVITY_REORDER_TO_FRONT with the activity running: it comes to the front and gets the new intent. */
    private Activity reorderToFront(Entry running, Entry front, Intent intent) {
        front.controller.pause();
        if (running != front) {
            mStack.remove(running);
            mStack.add(running);
            running.controller.restart();
        }
        running.controller.newIntent(intent).resume();
        if (running != front && !front.controller.get().isFinishing()) {
            front.controller.stop();
        }
        return running.controller.get();
    }

    private Entry front() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (!mStack.get(i).controller.get().isFinishing()) {
                return mStack.get(i);
            }
        }
        return null;
    }

    /** The person presses Home: the activity in front pauses and stops, and the app is in the background. */
    public void home() {
        Entry front = front();
        if (front != null) {
            front.controller.pause().stop();
        }
    }

    public Activity current() {
        Entry front = front();
        return front == null ? null : front.controller.get();
    }

    /** Activities that finished: their result goes back to the one that asked for it, which comes to the front. */
    private boolean closeFinished() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            mStack.remove(i);
            boolean wasFront = i == mStack.size();
            entry.controller.pause().stop().destroy();
            Entry below = front();
            if (entry.requestCode >= 0 && entry.requester != null && !entry.requester.controller.get().isFinishing()) {
                shadowOf(entry.requester.controller.get()).receiveResult(entry.intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasFront && below != null) {
                below.controller.restart().resume();
            }
            return true;
        }
        return false;
    }

    /** Runs the main looper for about the given time, starting the activities that the app starts on the way. */
    public Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            answerPermissionRequest();
            // Robolectric hands out the most recent start first: started in the order the app started them
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(app()).getNextStartedActivityForResult()) != null; ) {
                shadowOf(app()).getNextStartedActivity();
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult next : started) {
                if (next.intent.getComponent() != null) {
                    start(next.intent, next.requestCode);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    outside.add(next.intent);
                }
            }
            if (!started.isEmpty()) {
                continue;
            }
            if (closeFinished()) {
                continue;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return current();
    }

    /** Runs until an activity of the given class is in front, or the time is up. */
    public Activity runUntil(Class<? extends Activity> type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(100);
            if (type.isInstance(current())) {
                return current();
            }
        }
        return current();
    }

    /** Installs another app with an activity that takes the action for the MIME type (a viewer, a share target). */
    public static void otherApp(String action, String mimeType) throws Exception {
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action, mimeType);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Runs until the condition holds, or the time is up; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** The next intent the app started for another app, once it came. */
    public Intent nextOutside() throws Exception {
        runUntil(() -> !outside.isEmpty(), 10000);
        return outside.remove(0);
    }

    /** The user leaves the app (home screen, another app) for a time of the main looper's clock, then comes back. */
    public Activity away(java.time.Duration time) {
        Entry front = front();
        front.controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        front.controller.restart().resume();
        return front.controller.get();
    }

    private void answerPermissionRequest() {
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == mAnsweredRequest) {
            return;
        }
        mAnsweredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grantPermissions) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // the answer comes back as Android's permission dialog gives it, which also ends the request in progress
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** The texts a person sees: the front activity's visible TextViews, then an open dialog's. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
