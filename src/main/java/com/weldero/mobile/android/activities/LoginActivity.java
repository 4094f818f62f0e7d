package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.LoginViewController;

/**
 * LoginActivity is activity that shows the login page to the user
 */
public class LoginActivity extends AWActivity {

    public static final int APP_WIPE_REQUEST = 3;
    private static final String TAG = "LoginActivity";
    private LoginViewController mViewController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        clearTrayNotifications();
        // Each resume rebuilds the whole page and a new view controller 50 ms later, posted to
        // this thread's looper rather than run inline.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLogin();
            }
        }, 50);
    }


    private void startLogin() {
        showLoginPage();
    }


    /**
     * Sets the login xml file to be content viewed and sets up color of background
     */
    private void showLoginPage() {
        setContentView(R.layout.login);
        View container =  findViewById(R.id.login_page);
        AWContainerApp.setBackgroundGradient(container);
        mViewController = new LoginViewController(this, (ViewGroup) container);
        bindViewsToAppControllers();
    }

    /**
     * Starts the SettingsActivity to be used to overwrite settings for app
     */
    public void goToSettingsPage() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // SETTINGS_REQUEST must match the check in activityResult.
        startActivityForResult(intent, SessionController.SETTINGS_REQUEST);
    }

    /**
     * Handles the result returned from the settings page.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent intent) {
        // if OK from Settings Page, close LoginActivity with NOT_OK
        if(requestCode == SessionController.SETTINGS_REQUEST && resultCode == RESULT_OK) {
            // Reports a cancel to the caller; only onLoginComplete reports RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        }
    }



    public void onLoginComplete() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
