package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.WipeController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

/**
 * Asks the user to confirm a wipe of the apps and data. Confirmed, it runs WipeController with
 * this intent's extras (trigger, server, tokens) and returns RESULT_OK when the wipe is done;
 * declined, it returns RESULT_CANCELED.
 */
public class WipeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialogHelper.create(this)
                .setTitle(R.string.wipe_dialog_title)
                .setMessage(R.string.wipe_dialog_message)
                .setPositiveButton(R.string.wipe_dialog_confirm, (dialog, which) -> doWipe())
                .setNegativeButton(R.string.settings_cancel, (dialog, which) -> decline())
                .setOnCancelListener(dialog -> decline())
                .show();
    }

    private void doWipe() {
        setContentView(new ProgressBar(this));
        Bundle extras = getIntent().getExtras();
        new WipeController(extras != null ? extras : new Bundle(), () -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    private void decline() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
