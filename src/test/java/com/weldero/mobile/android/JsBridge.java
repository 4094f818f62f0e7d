package com.weldero.mobile.android;

import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The JS side of a running app's plugin calls. Under Robolectric no JavaScript runs, so this does what cordova.js
 * does: it calls PluginManager.exec(feature, action, callbackId, jsonArgs) on the app's plugin manager, and it takes
 * what the plugins send back to JS off the app view's native-to-JS message queue, as an enabled bridge mode would.
 */
public class JsBridge extends NativeToJsMessageQueue.BridgeMode {
    private static final Map<NativeToJsMessageQueue, JsBridge> BRIDGES = new WeakHashMap<>();

    private final AppHost mHost;
    private final PluginManager mPlugins;
    private final NativeToJsMessageQueue mQueue;
    private final int mMode;
    private final Map<String, List<PluginResult>> mResults = new LinkedHashMap<>();
    /** JS statements the app sent to the page (events, sendJavascript). */
    public final List<String> javascript = new ArrayList<>();
    private int mNextId;

    /** The bridge of the app's Cordova web view (one per web view). */
    public static synchronized JsBridge of(AppHost host, AppViewActivity app) throws Exception {
        return of(host, webView(app));
    }

    /** The bridge of any Cordova web view, e.g. a modal's. */
    public static synchronized JsBridge of(AppHost host, SystemWebView view) throws Exception {
        CordovaWebViewImpl cordova = (CordovaWebViewImpl) view.getCordovaWebView();
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(cordova);
        JsBridge bridge = BRIDGES.get(queue);
        if (bridge == null) {
            bridge = new JsBridge(host, cordova.getPluginManager(), queue);
            BRIDGES.put(queue, bridge);
        }
        return bridge;
    }

    /** The app's Cordova web view (the AWWebView in its web container). */
    public static SystemWebView webView(AppViewActivity app) {
        ViewGroup container = (ViewGroup) app.findViewById(R.id.app_web_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof SystemWebView) {
                return (SystemWebView) child;
            }
        }
        throw new IllegalStateException("no Cordova web view in " + app);
    }

    private JsBridge(AppHost host, PluginManager plugins, NativeToJsMessageQueue queue) throws Exception {
        mHost = host;
        mPlugins = plugins;
        mQueue = queue;
        queue.addBridgeMode(this);
        mMode = ((List<?>) field(NativeToJsMessageQueue.class, "bridgeModes").get(queue)).size() - 1;
    }

    /** Calls the action as the JS bridge does; returns the callbackId its results come back under. */
    public String call(String feature, String action, String jsonArgs) {
        // a page load turns the bridge off until the page's cordova.js turns it on again
        mQueue.setBridgeMode(mMode);
        String callbackId = feature + (++mNextId);
        mPlugins.exec(feature, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** Calls the action and waits (running the main looper) for its first result. */
    /** The answer's message of one call; an error answer is prefixed "error: ". */
    public String answer(String feature, String action, String jsonArgs) throws Exception {
        PluginResult result = exec(feature, action, jsonArgs);
        String text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error: ") + text;
    }

    public PluginResult exec(String feature, String action, String jsonArgs) throws Exception {
        return await(call(feature, action, jsonArgs), 1, 30000);
    }

    /** Waits until the callbackId has the given count of results; returns the last one, null when none came. */
    public PluginResult await(String callbackId, int count, long millis) throws Exception {
        mHost.runUntil(() -> results(callbackId).size() >= count, millis);
        List<PluginResult> results = results(callbackId);
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** The results sent so far for the callbackId, oldest first. */
    public synchronized List<PluginResult> results(String callbackId) {
        List<PluginResult> list = mResults.get(callbackId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public void onNativeToJsMessageAvailable(NativeToJsMessageQueue queue) {
        // called with the queue locked, on whichever thread sent the result
        try {
            List<?> messages = (List<?>) field(NativeToJsMessageQueue.class, "queue").get(queue);
            synchronized (this) {
                for (Object message : messages) {
                    PluginResult result = (PluginResult) field(message.getClass(), "pluginResult").get(message);
                    String payload = (String) field(message.getClass(), "jsPayloadOrCallbackId").get(message);
                    if (result == null) {
                        javascript.add(payload);
                    } else {
                        mResults.computeIfAbsent(payload, k -> new ArrayList<>()).add(result);
                    }
                }
            }
            messages.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
