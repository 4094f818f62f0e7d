/*
 * Lets the user enter a server URL, and returns RESULT_OK to the caller only once a URL has been
 * stored. On save, the URL's form is checked locally first. ServerController then checks
 * asynchronously whether it is a valid server. A valid URL that matches the stored one, or arrives
 * when none is stored, is saved at once. A different one first opens WipeActivity and is saved
 * only if that returns RESULT_OK. While signed in, online or offline, the field is read-only and
 * the save button is hidden.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;

public class ServerActivity extends AutoLogoutActivity {

    /**
     * onActivityResult does not compare request codes, so it treats any result it receives as the
     * answer from the wipe screen.
     */
    public static final int WIPE_REQUEST = 10;

    private ServerController mServerController = new ServerController();
    /**
     * Read from the app-wide AWContainerApp field when the activity is constructed;
     * setSessionController can replace it.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_server);

        cancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView(false);
            }
        });

        saveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the server is validated asynchronously, so a second save can't
                // start. Each outcome re-enables them except a server change, where the wipe
                // screen takes over and a declined wipe re-enables them.
                enableControls(false);
                // The URL is captured here for the callback. Later, onActivityResult reads the
                // field again; the field stays disabled until then, so it still holds this text.
                final String server = serverEditText().getText().toString();

                if (isValidUrl(server)) {
                    OtdsController otdsController = new OtdsController();

                    mServerController.isValidServer(server, mSessionController.isOnline(), otdsController, new ServerController.ValidServerCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // isServerChange is false when no server is stored, so a first URL
                                // is saved without the wipe step.
                                if (isServerChange(server)) {
                                    showServerChangeDialog();
                                    // The message uses the stored URL and then the new one.
                                    // Nothing has been saved yet, so getServer() still returns the
                                    // old value.
                                    AWContainerApp.mAuditRequestController.auditEvent(
                                            AuditRequestController.AuditEvent.ServerChange, String.format(
                                                    getString(R.string.audit_changed_server_url),
                                                    mServerController.getServer(), server), null, null);
                                } else {
                                    // Controls are re-enabled just before saveServerUrl stores the
                                    // URL and finishes the activity with RESULT_OK.
                                    enableControls(true);
                                    saveServerUrl(server);
                                    AWContainerApp.mAuditRequestController.auditEvent(
                                    AuditRequestController.AuditEvent.ServerChange, server, null, null);
                                }
                            } else {
                                enableControls(true);
                                showNonAppWorksServerError();
                            }
                        }
                    });
                } else {
                    enableControls(true);
                    showInvalidServerError();
                }
            }
        });

        configureControls();
    }

    /**
     * configureControls and the save flow read this field when they run. A controller set after
     * onCreate therefore affects only later calls.
     */
    void setSessionController(SessionController sessionController) {
        mSessionController = sessionController;
    }

    void setServerController(ServerController serverController) {
        mServerController = serverController;
    }

    void configureControls() {
        // Once signed in, removing focus and the key listener blocks typing, and hiding save
        // removes the only way to start validation. Cancel still closes the screen.
        if (mSessionController.isSignedInOnline() || mSessionController.isSignedInOffline()) {
            serverEditText().setFocusable(false);
            serverEditText().setKeyListener(null);
            saveButton().setVisibility(View.GONE);
        }

        // Prefills the field with the stored URL; the field stays empty when none is set.
        if (mServerController.isServerSet()) {
            serverEditText().setText(mServerController.getServer());
        }
    }

    private ImageButton cancelButton() {
        return (ImageButton) findViewById(R.id.server_cancel_button);
    }

    ImageButton saveButton() {
        return (ImageButton) findViewById(R.id.server_save_button);
    }

    EditText serverEditText() {
        return (EditText) findViewById(R.id.server_edit_text);
    }

    /**
     * Cancel is included, so the screen cannot be closed while validation is pending or while the
     * wipe screen is open.
     */
    void enableControls(boolean enable) {
        serverEditText().setEnabled(enable);
        saveButton().setEnabled(enable);
        cancelButton().setEnabled(enable);
    }

    private void closeView(boolean shouldSaveServerUrl) {
        // RESULT_OK is used only after saveServerUrl; SettingsActivity closes itself when it
        // receives it.
        int resultCode = shouldSaveServerUrl ? RESULT_OK : RESULT_CANCELED;
        setResult(resultCode);
        finish();
    }

    boolean isValidUrl(String url) {
        return mServerController.isValidUrl(url);
    }

    boolean isServerChange(String url) {
        if (mServerController.isServerSet()) {
            // The comparison is exact, so a URL that differs only in letter case or a trailing
            // slash counts as a change and triggers the wipe step.
            return !(mServerController.getServer().equals(url));
        }
        return false;
    }

    private void saveServerUrl(String url) {
        // The URL is stored before closing, so the caller sees the new server as soon as it gets
        // RESULT_OK.
        mServerController.setServer(url);
        closeView(true);
    }

    private void showInvalidServerError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.http_protocol_error_title))
                .setMessage(getString(R.string.http_protocol_error_message))
                .setNegativeButton(getString(R.string.settings_alert_ok), null)
                .create()
                .show();
    }

    private void showNonAppWorksServerError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_server_not_found_title))
                .setMessage(getString(R.string.settings_server_not_found_message))
                .setNegativeButton(getString(R.string.settings_alert_ok), null)
                .create()
                .show();
    }

    private void showServerChangeDialog() {
        // Starts WipeActivity for a result; the "newserver" wipeTrigger extra tells it a new
        // server caused the request.
        Intent intent = new Intent(ServerActivity.this, WipeActivity.class);
        intent.putExtra("wipeTrigger", "newserver");
        startActivityForResult(intent, WIPE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode) {
            // Saves the text still in the disabled field, which is the URL that passed validation.
            saveServerUrl(serverEditText().getText().toString());
        } else {
            // The wipe was declined: the stored server stays and the URL can be edited again.
            enableControls(true);
        }
    }
}
