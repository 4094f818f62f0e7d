/*
 * Lets the user enter a six-digit PIN across six single-digit fields, stores it through
 * PinController and records an audit event. onCreate inflates the layout first, because every
 * button and field helper looks its view up in that layout. It then wires the buttons and the
 * per-field listeners. The field listeners move focus forward as digits arrive and back on delete,
 * and they recompute whether save is enabled. isPINValid, makePin and savePIN then turn the six
 * fields into one string and store it. mIsChangingInputType is shared between togglePinSecurity
 * and the focus listeners, so a focus change during a mask toggle leaves the digits in place.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.PinController;

import java.util.ArrayList;
import java.util.List;

public class PinSetupActivity extends Activity {

    /**
     * These are the field ids in PIN order. makePin joins the fields in this order, and the six
     * entries set the PIN length.
     */
    private int [] mIds = new int [] {R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6};
    /**
     * Each screen gets its own controller, and the save handler calls both isPinSetup and setPin
     * on it.
     */
    private PinController mPinController = new PinController();
    /**
     * This flag is true only while togglePinSecurity runs, and the focus listener reads it to skip
     * clearing a field.
     */
    private boolean mIsChangingInputType = false;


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

        // This must run before the button lookups below, because they search the layout it sets.
        showPinPage();

        showNumbersButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                togglePinSecurity();
            }
        });

        cancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (isPINValid())
                {
                    String auditMessage;

                    // The audit wording is chosen before savePIN runs, so it reflects whether a
                    // PIN existed before this save.
                    if (mPinController.isPinSetup())
                    {
                        auditMessage = getString(R.string.audit_changed_pin);
                    }
                    else
                    {
                        auditMessage = getString(R.string.audit_setup_pin);
                    }

                    savePIN(makePin());
                    // finish only schedules the close, so the audit call below still runs within
                    // this click.
                    finish();

                    // audit event
                    AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate, auditMessage, null, null);
                }
            }
        });

        // Save starts disabled because all six fields are empty, and the text watcher enables it
        // once each field has a digit.
        saveButton().setEnabled(false);

        setPinEditTextEvents(pinEditTexts());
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
        setContentView(R.layout.pin_setup);
    }

    private TextView showNumbersButton(){
        return (TextView)findViewById(R.id.pin_setup_show_numbers_button);
    }

    private ImageButton cancelButton(){
        return (ImageButton)findViewById(R.id.pin_setup_cancel_button);
    }

    ImageButton saveButton(){
        return (ImageButton)findViewById(R.id.pin_setup_save_button);
    }

    /**
     * Each field's mask is flipped on its own, by comparing it with the shared
     * PasswordTransformationMethod instance.
     */
    void togglePinSecurity() {

        mIsChangingInputType = true;

        // Ends up reflecting whether the last digit field is masked
        boolean isSecure = false;
        for (EditText editText : pinEditTexts()) {

            if (editText.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {

                editText.setTransformationMethod(null);
                isSecure = false;
            } else {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                isSecure = true;
            }
        }

        updatePinSecurityButton(isSecure, showNumbersButton());

        mIsChangingInputType = false;
    }

    /**
     * isSecure true means the digits are now hidden, so the button offers to show them, and false
     * does the reverse.
     */
    private void updatePinSecurityButton(boolean isSecure, TextView button)  {

        Resources resources = AWContainerApp.Application.getResources();
        if (isSecure) {
            button.setText(resources.getString(R.string.pin_setup_show_numbers));
        } else {
            button.setText(resources.getString(R.string.pin_setup_hide_numbers));
        }
    }

    private void setPinEditTextEvents(List<EditText> editTexts) {

        for (EditText editText : editTexts) {

            addDigitEventHandlers(editText);
        }
    }

    /************************************************************
     * (1) Select the current digit edit for input
     * (2) Set focus to the next digit edit
     * (3) Enable/disable save button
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

                        // Clearing on focus lets a typed digit replace the old one. Because delete
                        // moves focus back, it also makes delete on an empty field erase the
                        // previous digit.
                        if (!mIsChangingInputType) {
                            editText.setText("");
                        }
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                    // Clearing a field arrives here with length 0 and does nothing, so focus moves
                    // forward and the save state is recomputed only when a digit arrives.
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
                         * (3) Enable/disable save button
                         ************************************************************/
                        saveButton().setEnabled(isPINValid());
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

                                // Only an empty field steps back, so in a field holding a digit,
                                // delete removes that digit first. For example, delete in an empty
                                // third field focuses the second field, and its focus listener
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

    void savePIN(String pin)

    {
        mPinController.setPin(pin);
    }

    /**
     * Joins the fields' text in mIds order, so fields holding 1, 2, 3, 4, 5 and 6 give the string
     * 123456.
     */
    String makePin()

    {
        StringBuilder aPin = new StringBuilder();

        for (EditText editText : pinEditTexts()) {

            aPin.append(editText.getText().toString());
        }

        return  aPin.toString();
    }

}
