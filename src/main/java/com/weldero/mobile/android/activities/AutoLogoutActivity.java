package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity that logs the user off after the configured idle time, first showing a countdown
 * dialog for the final TIMER_DURATION ms. The timer, last interaction time and both durations are
 * static, so they are shared by every subclass instance.
 */
public class AutoLogoutActivity extends Activity
{
    public static AutoLogoutActivity sharedInstance;

    private static final long TIMER_INTERVAL = 1000; //countdown interval
    /**
     * Seconds converted to ms, e.g. 300 s gives 300000. Read at class load and reloaded by
     * setPreviousTime. It is an int, so values above about 2147483 s overflow.
     */
    private static int LOGOUT_TIME =  AWContainerApp.mAutoLogoutModel.getAutoLogoutTime().intValue()*1000; //time in seconds -> milli-sec
    private static long TIMER_DURATION = 60000; //countdown duration (milli-sec)
    private boolean isCounterRunning = false;
    private AlertDialog mDialog;
    private CountDownTimer mCountDownTimer;

    private static Timer logoutTimer = null;
    private static long previousTime = 0;

    // Don't show alert in case if it is already displayed
    private boolean isAlertDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedInstance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        performOnStartActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records when the app left the foreground so that onStart can measure the idle time that
        // passed in between.
        setPreviousTime();
        stopLogoutTimer();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        setPreviousTime();
        startLogoutTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void performOnStartActions() {

        // Idle time is measured against the last recorded interaction. This path applies only when
        // the logout time exceeds the countdown length. Example: LOGOUT_TIME 300000, idle 100000
        // leaves LOGOUT_TIME 200000, so the dialog shows 140000 ms later. An idle time exactly at
        // the boundary just restarts the timer.
        if (previousTime > 0 && getIdleTime() > 0 && LOGOUT_TIME > TIMER_DURATION) {
            if (getIdleTime() > LOGOUT_TIME) {
                 doAutoLogoff();

            } else if (getIdleTime() > (LOGOUT_TIME - TIMER_DURATION)) { //means the idleTime is in between the popUpiShowUpTime and logoutTime
                TIMER_DURATION = (LOGOUT_TIME - getIdleTime());
                // to stop logout timer so that it wont delay.
                stopLogoutTimer();
                isCounterRunning = true;
                showConfirmationDialog();

            } else if (getIdleTime() < (LOGOUT_TIME - TIMER_DURATION)) {  // restart the timer with the remaining time (LOGOUT_TIME - idle time)
                // This shortened value persists until setPreviousTime reloads it.
                LOGOUT_TIME = (int) (LOGOUT_TIME - getIdleTime());
                startLogoutTimer();
            } else {
                startLogoutTimer();
            }
        } else {
            startLogoutTimer();
        }
    }

    /**
     * private method to initialize previousTime once the user interact with app
     */
    private void setPreviousTime() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow(); // set time to now
        previousTime = now.toMillis(false);
        TIMER_DURATION = 60000; //countdown duration (milli-sec)
        LOGOUT_TIME =  AWContainerApp.mAutoLogoutModel.getAutoLogoutTime().intValue()*1000;
    }

    /**
     * private method to retrieve current time.
     *
     * @return current timestamp(user interaction)
     */
    private long getCurrentTime() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow(); // set time to now
        return now.toMillis(false);
    }

    /**
     * private method to retrieve InActive session time
     *
     * @return long value corresponds to idle time
     */
    private long getIdleTime() {
        long currentTime = getCurrentTime();
        return (currentTime - previousTime);
    }

    /**
     * Method to set the timer and trigger the logoutTimer task when logout timer is expired
     *
     */
    public synchronized void startLogoutTimer() {
        // Cancels any existing timer first so only one is ever scheduled.
        stopLogoutTimer();


        // No timer runs on the login page, while a countdown is showing, or when auto logout is
        // disabled.
        if (!isLoginPage() && !isCounterRunning && AWContainerApp.mAutoLogoutModel.isAutoLogOutTimeEnabled())

        {
            stopCountDownTimer();
            if (null == logoutTimer) {

                logoutTimer = new Timer(); //start the timer
                logoutTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Stop logout timer
                        stopLogoutTimer();

                        // TimerTask runs on the Timer's background thread, so the dialog is posted
                        // to the UI thread of whichever activity is current.
                        AWContainerApp.Application.currentActivity.runOnUiThread(() -> {
                            showConfirmationDialog(); // call the showConfirmation Dialog Box when logout timer is ended
                        });


                    }
                },
                        (LOGOUT_TIME - TIMER_DURATION));
            }
        }
    }

    /**
     * Method to cancel the logout timer task.
     */
    public synchronized void stopLogoutTimer() {
        if (logoutTimer != null) {
            logoutTimer.cancel();
            logoutTimer = null;
        }

    }

    /**
     * private method to display the session timeout dialog with a logout countdown
     */
    private void showConfirmationDialog() {

        // Prevents stacking a second dialog over one already shown by this instance.
        if (!isLoginPage() && !isAlertDisplayed) {

            isAlertDisplayed = true;

            AlertDialog.Builder builder = AlertDialogHelper.create(AWContainerApp.Application.currentActivity);
            // Not cancelable: the dialog ends only through stay, logout, or the countdown
            // finishing.
            builder.setCancelable(false);
            LayoutInflater inflater = this.getLayoutInflater();
            View logoutLayout = inflater.inflate(R.layout.auto_logout_dialog, null);
            builder.setView(logoutLayout);

            TextView descriptionText = (TextView) logoutLayout.findViewById(R.id.session_logout_popup_text);
            mCountDownTimer = getCountDownTimer(descriptionText);

            Button stayConnectedButton = (Button) logoutLayout.findViewById(R.id.auto_logout_stay_connected_button);
            stayConnectedButton.setOnClickListener(view -> {

                mDialog.dismiss(); // closes the dialog
                stopCountDownTimer();
                setPreviousTime();  // set the current Time as the previousTime - setting user current interaction
                startLogoutTimer();
                isAlertDisplayed = false;

            });

            Button logoutButton = (Button) logoutLayout.findViewById(R.id.auto_logout_button);
            logoutButton.setOnClickListener(view -> {
                mDialog.dismiss(); // closes the dialog
                doAutoLogoff();
                isAlertDisplayed = false;

            });

            // Create the alert dialog
            mDialog = builder.create();

            mDialog.show();
        }
    }

    /**
     * private method to log off and return to the Startup activity
     */
    private void doAutoLogoff() {
        // Resets both durations to the configured values for the next session.
        setPreviousTime();
        stopCountDownTimer();
        AWContainerApp.mSessionController.doLogoff();
        redirectLogin();
    }

    private void redirectLogin() {
        Intent launchIntent = new Intent(this, StartupActivity.class);
        // Clears the task so the back stack holds none of the logged-in screens.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(launchIntent);
    }

    /**
     * private method to start the countDown Timer
     *
     * @param tv text view showing the remaining seconds
     * @return CountDownTimer
     */
    private CountDownTimer getCountDownTimer(final TextView tv) {

        return new CountDownTimer(TIMER_DURATION, TIMER_INTERVAL) {

            @Override
            public void onTick(long ms) {

                // Skips the final sub-second tick, which would otherwise display 0 seconds.
                if (ms < 1000) {
                    return;
                }
                tv.setText(String.format(getResources().getString(R.string.session_timeout_content), ms / 1000));
                // Blocks startLogoutTimer while the countdown runs; stopCountDownTimer clears it.
                isCounterRunning = true;
            }

            @Override
            public void onFinish() {
                mDialog.dismiss();
                doAutoLogoff();
            }
        }.start();
    }

    /**
     * Returns true if current page is login page.
     *
     * @return True if current page is login page, false otherwise.
     */
    protected boolean isLoginPage() {
        // Any session state other than LOGGEDIN counts as the login page.
        return (AWContainerApp.mSessionController.getSessionState() != SessionController.SessionState.LOGGEDIN);
    }

    private void stopCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isCounterRunning = false;
            mCountDownTimer = null;
        }
    }
}
