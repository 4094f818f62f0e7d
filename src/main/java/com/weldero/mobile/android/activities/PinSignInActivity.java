/*
 * Signs the user in offline by checking a six-digit PIN, typed across six single-digit fields,
 * against PinController. onCreate locks orientation according to the config, inflates the gradient
 * layout, and wires cancel, sign-in and the per-field listeners. The field listeners move focus
 * forward and back, and they enable sign-in once all six fields have text. On sign-in the joined
 * PIN goes to testPin. A true result sets the session to offline logged-in and finishes with
 * RESULT_OK. A securityUpgradeRequired result shows an alert that cancels, and any other result
 * shows an incorrect-PIN alert. Cancel, sign-in and the upgrade alert each close through
 * closeView, which sets the result code before finishing.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.SessionController;

import java.util.ArrayList;
import java.util.List;

public class PinSignInActivity extends AWActivity {

    /**
     * These are the field ids in PIN order, and makePin joins the fields in this order.
     */
    private int [] mIds = new int [] {R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4, R.id.signin_pin_5, R.id.signin_pin_6};

    private PinController mPinController = new PinController();
    /**
     * This is the app-wide session controller, and doOfflineSignin changes its state.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Portrait is locked unless the app config allows rotation for this device class, which is
        // read from the isTablet resource.
        if(getResources().getBoolean(R.bool.isTablet)) {
            if(!AWContainerApp.appConfig.getAllowRotationTablet()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if(!AWContainerApp.appConfig.getAllowRotationPhone()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // This must run before the button and field lookups, because they search the layout it
        // inflates.
        showPinPage();

        cancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeView(false);
            }
        });

        signInButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (isPINValid())
                {
                    // Boolean.valueOf is true only for the text true in any letter case. Any other
                    // controller result, including null, takes the else branch.
                    if (Boolean.valueOf(testPin(makePin(), mPinController)))
                    {
                        doOfflineSignin();
                    } else {

                        // testPin runs a second time here, and its text is compared with
                        // securityUpgradeRequired. Any other result is reported as a wrong PIN.
                        if(testPin(makePin(), mPinController).equals("securityUpgradeRequired")) {
                            showReLoginAlertForOfflineAccessAppUpdate();
                        }
                        else {
                            showSignInError();
                        }
                    }
                }
            }
        });

        // Sign-in starts disabled because all fields are empty, and the text watcher enables it
        // once each field has text.
        signInButton().setEnabled(false);

        setPinEditTextEvents(pinEditTexts());
    }

    private ImageButton cancelButton(){
        return (ImageButton)findViewById(R.id.pin_signin_cancel_button);
    }

    Button signInButton() {
        return (Button)findViewById(R.id.pin_signin_button);
    }

    /**
     * Looks the six fields up again on each call and returns them in mIds order. An id missing
     * from the layout gives a null entry.
     */
    List<EditText> pinEditTexts() {

        List<EditText> inputs = new ArrayList<>();

        for (int resourceId : mIds) {
            inputs.add((EditText)findViewById(resourceId));
        }

        return  inputs;
    }

    private void showPinPage(){
        setContentView(R.layout.pin_signin);

        // The holder gets the gradient drawable as its background and is then passed to
        // AWContainerApp.setBackgroundGradient.
        ViewGroup gradientHolder = (ViewGroup) this.findViewById(R.id.pin_signin_gradient);
        gradientHolder.setBackgroundResource(R.drawable.login_gradient);
        AWContainerApp.setBackgroundGradient(gradientHolder);
    }

    private void setPinEditTextEvents(List<EditText> editTexts) {

        for (EditText editText : editTexts) {

            addDigitEventHandlers(editText);
        }
    }

    /************************************************************
     * (1) Select the current digit edit for input
     * (2) Set focus to the next digit edit
     * (3) Enable/disable sign in button
     ************************************************************/
    private void addDigitEventHandlers(final EditText editText) {

        // Null entries from pinEditTexts are skipped, so a missing field gets no listeners.
        if (editText != null) {

            /************************************************************
             * (1) Select the current digit edit for input
             ************************************************************/

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    Handler handler = new Handler();
                    if (hasFocus) {

                        // The keyboard request is posted, so it runs on this thread's looper after
                        // the focus change has finished.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                InputMethodManager inputMethodManager = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });

                        // The field is cleared every time it gains focus, so a typed digit
                        // replaces the old one. Delete on an empty field therefore erases the
                        // previous digit as well.
                        editText.setText("");
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                    // Clearing a field arrives here with length 0 and does nothing, so focus moves
                    // forward and the button state is recomputed only when a digit arrives.
                    if (s.length() > 0) {

                        /************************************************************
                         * (2) Set focus to the next pin edit text
                         ************************************************************/
                        int id = editText.getNextFocusForwardId();

                        // The cast requires the forward focus target to be an EditText.
                        if (id != View.NO_ID) {
                            ((EditText) findViewById(id)).requestFocus();
                        }

                        /************************************************************
                         * (3) Enable/disable sign in button
                         ************************************************************/
                        signInButton().setEnabled(isPINValid());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            /************************************************************
             * (4) Hide keyboard on the done action
             ************************************************************/
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    switch (actionId) {

                        case EditorInfo.IME_ACTION_DONE:

                            // hide keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            break;
                    }
                    // Returning false lets the default editor action handling still run after the
                    // keyboard is hidden.
                    return false;
                }
            });

            /************************************************************
             * (5) Detect delete key presses
             ************************************************************/
            editText.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if(event.getAction() == KeyEvent.ACTION_DOWN) {

                        switch (keyCode) {

                            case KeyEvent.KEYCODE_DEL: {

                                // Only an empty field steps back. For example, delete in an empty
                                // fourth field focuses the third field, and its focus listener
                                // then clears it.
                                if (editText.getText().length() == 0) {

                                    int id = editText.getNextFocusLeftId();

                                    if (id != View.NO_ID) {
                                        ((EditText) findViewById(id)).requestFocus();
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Returning false leaves the key to the EditText's own handling.
                    return false;
                }
            });

        }
    }

    /**
     * Returns true when every field holds some text, and it does not check what that text is.
     */
    boolean isPINValid() {

        boolean isValid = true;

        for (EditText editText : pinEditTexts()) {

            String pin = editText.getText().toString();
            if (pin.isEmpty()) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    /**
     * Returns the controller's verdict text unchanged, and the sign-in handler reads true and
     * securityUpgradeRequired from it.
     */
    String testPin(String pin, PinController controller)
    {
      return controller.testPin(pin);
    }

    /**
     * The session is marked as logged in offline before the screen finishes with RESULT_OK, so the
     * state is already set when the caller gets the result.
     */
    private void doOfflineSignin()
    {
        mSessionController.setSessionState(SessionController.SessionState.LOGGEDINOFFLINE);
        closeView(true);
    }

    /**
     * Joins the fields' text in mIds order, so fields holding 9, 8, 7, 6, 5 and 4 give the string
     * 987654.
     */
    String makePin()

    {
        StringBuilder aPin = new StringBuilder();

        for (EditText editText : pinEditTexts()) {

            aPin.append(editText.getText().toString());
        }

        return  aPin.toString();
    }

    private void showSignInError() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.settings_offline_pin));
        alert.setMessage(getString(R.string.app_error_incorrect_pin));
        // A negative button with no listener only dismisses the dialog, which leaves the entered
        // digits in place for another attempt.
        alert.setNegativeButton(getString(R.string.settings_alert_ok), null);
        alert.create().show();
    }

    /**
     * Overrides the AWActivity hook with no action, since this screen starts no activity for a
     * result.
     */
    @Override
    public void activityResult(final int requestCode, final int resultCode, Intent data) {

    }

    private void showReLoginAlertForOfflineAccessAppUpdate()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(AWContainerApp.Application.getApplicationContext().getString(R.string.concurrent_session_signin_offline_access));
        // OK closes the screen with RESULT_CANCELED, so the caller sees no sign-in.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeView(false);
            }
        });

        alert.create().show();
    }

    /**
     * RESULT_OK comes only from a successful offline sign-in, while cancel and the upgrade alert
     * both pass false.
     */
    private void closeView(boolean signedIn) {

        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
    }


}
