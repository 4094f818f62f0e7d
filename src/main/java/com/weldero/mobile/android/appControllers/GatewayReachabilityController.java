package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.TLSSocketFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Probes the saved server and keeps SessionController's gateway reachability up to date. The
 * probes block, so both entry points must run off the main thread.
 */
public class GatewayReachabilityController {
    private static final String TAG = "GatewayReachability";
    private static final int PROBE_TIMEOUT = 10000; // 10 sec

    private static volatile GatewayReachabilityController mInstance = null;

    private final AtomicBoolean mProbing = new AtomicBoolean(false);

    public static GatewayReachabilityController getInstance() {
        if (mInstance == null) {
            synchronized (GatewayReachabilityController.class) {
                if (mInstance == null) {
                    mInstance = new GatewayReachabilityController();
                }
            }
        }
        return mInstance;
    }

    /**
     * Checks the gateway after a request to it failed. If it cannot be reached, the search for it
     * starts and the app tells the user that the server was lost.
     */
    public void testGatewayReachability() {
        searchForGateway();
        if (!AWContainerApp.mSessionController.isCanSeeGateway()) {
            AWContainerApp.Application.onGatewayLost();
        }
    }

    /**
     * Probes the gateway once and records the result. While it stays unreachable and the device
     * is online, another search is scheduled through SessionController's 30 second timer. A call
     * made while a probe runs does nothing.
     */
    public void searchForGateway() {
        if (!mProbing.compareAndSet(false, true)) {
            return;
        }
        try {
            SessionController session = AWContainerApp.mSessionController;
            boolean reachable = session.testNetworkConnection(AWContainerApp.Application) && probe(new ServerController().getServer());
            session.setCanSeeGateway(reachable);
            // The screens re-check their offline indicator on the delayed broadcast this sends.
            session.updateNetworkStatus();
            session.stopGatewayReachabilityTimer();
            if (!reachable) {
                session.startGatewayReachabilityTimer();
            }
        } finally {
            mProbing.set(false);
        }
    }

    /** Any HTTP response counts as reachable; only a failure to connect does not. */
    private boolean probe(String server) {
        if (server == null || server.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(server);
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
            }
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(PROBE_TIMEOUT);
            connection.setReadTimeout(PROBE_TIMEOUT);
            return connection.getResponseCode() > 0;
        } catch (Exception e) {
            DebugLog.d(TAG, "Gateway not reachable: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
