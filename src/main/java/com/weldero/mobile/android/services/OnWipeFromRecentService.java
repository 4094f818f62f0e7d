package com.weldero.mobile.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldero.mobile.android.AWContainerApp;

public class OnWipeFromRecentService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; returning null refuses every bind request.
        return null;
    }
    
    /**
     * When application is wiped from recent list, we log user off the application.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task from recents logs the user off before the service stops itself.
        AWContainerApp.mSessionController.doLogoff(false);
        stopSelf();
    }
}
