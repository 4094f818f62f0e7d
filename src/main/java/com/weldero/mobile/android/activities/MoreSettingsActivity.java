/*
 * Shows the preferences from R.xml.preferences in a PreferenceFragment that replaces the
 * activity's content. It forwards onStart, onPause and user interaction to the shared
 * AutoLogoutActivity instance, and calls DebugLog.enableDebug with the app config whenever the
 * screen stops.
 */
package com.weldero.mobile.android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

public class MoreSettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before the fragment transaction is committed, so the preference views
        // are built with MoreSettingsStyle.
        setTheme(R.style.MoreSettingsStyle);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MoreSettingsFragment()).commit();
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop, each time the screen leaves view.
        DebugLog.enableDebug(this, AWContainerApp.appConfig);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AutoLogoutActivity.sharedInstance.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AutoLogoutActivity.sharedInstance.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AutoLogoutActivity.sharedInstance.onUserInteraction();
    }

    public static class MoreSettingsFragment extends PreferenceFragment {

        @Override
        @SuppressWarnings({"deprecation", "unused"})
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
