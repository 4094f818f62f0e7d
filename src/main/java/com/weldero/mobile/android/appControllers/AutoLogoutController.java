package com.weldero.mobile.android.appControllers;

import android.content.res.Resources;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.AutoLogoutModel;

/**
 * Run after each sign-in: sets the shared AutoLogoutModel from the build settings auto_logout_enabled
 * and auto_logout_time (seconds), so AutoLogoutActivity logs an idle user off.
 */
public class AutoLogoutController {

    public AutoLogoutController() {
        Resources res = AWContainerApp.Application.getResources();
        AutoLogoutModel model = AWContainerApp.mAutoLogoutModel;
        int seconds = res.getInteger(R.integer.auto_logout_time);
        model.setAutoLogoutTime(seconds);
        // AutoLogoutActivity schedules its timer 60 s (the warning) before the time, so a shorter
        // time would give a negative delay.
        model.setAutoLogOutTimeEnabled(res.getBoolean(R.bool.auto_logout_enabled) && seconds > 60);
    }
}
