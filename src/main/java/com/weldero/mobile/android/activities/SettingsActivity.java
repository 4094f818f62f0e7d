/*
 * Builds the settings list from app configuration and session state, and opens the screen for a
 * tapped row. onCreate builds the rows once through getSettingsListItems, in a fixed order:
 * server, offline PIN, start page, app info, more settings. Every row except app info is added
 * only when its check passes. Only the server row is started for a result. When it returns
 * RESULT_OK this activity finishes with RESULT_OK; otherwise it stays open. The back button
 * finishes with RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.SettingsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

public class SettingsActivity extends AutoLogoutActivity {
    private static final String SERVER_IDENTIFIER = "server";
    private static final String OFFLINE_PIN_IDENTIFIER = "offline_pin";
    private static final String START_PAGE_IDENTIFIER = "start_page";
    private static final String MORE_SETTINGS_IDENTIFIER = "more_settings";
    private static final String APP_INFO_IDENTIFIER = "app_info";

    /**
     * Only the server row is started with this code, and onActivityResult does not check it.
     */
    public static final int SERVER_REQUEST_CODE = 10;

    private ServerController mServerController = new ServerController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        ListView listView = settingsListView();

        // Rows are built only once, so the server subtitle is not refreshed while this screen is
        // open. A saved server change closes the screen anyway.
        ArrayList<SettingsRowModel> settingsRowModels = getSettingsListItems(mServerController, getSessionController(), getAppConfig());
        SettingsAdapter adapter = settingsAdapter(settingsRowModels);

        bindListView(listView, adapter, settingsRowModels);

        backButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView(false);
            }
        });
    }

    public AppConfig getAppConfig() {
        return AWContainerApp.appConfig;
    }

    public SessionController getSessionController() {
        return AWContainerApp.mSessionController;
    }

    void bindListView(ListView listView, SettingsAdapter adapter, final ArrayList<SettingsRowModel> rowModels) {
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // position indexes rowModels directly, so this list must be the same one the
                // adapter displays, in the same order.
                SettingsRowModel settingsRowModel = rowModels.get(position);
                // The server row alone is started for a result, because a saved server must close
                // this screen; every other row is started plainly.
                if (SERVER_IDENTIFIER.equals(settingsRowModel.getIdentifier())) {
                    startActivityForResult(settingsRowModel.getIntent(), SERVER_REQUEST_CODE);
                } else {
                    startActivity(settingsRowModel.getIntent());
                }
            }
        });
    }

    ArrayList<SettingsRowModel> getSettingsListItems(ServerController serverController, SessionController sessionController, AppConfig appConfig) {
        ArrayList<SettingsRowModel> settingsRowModels = new ArrayList<>();

        if (canShowServerURLOptions(appConfig)) {
            SettingsRowModel serverRow = new SettingsRowModel(SERVER_IDENTIFIER, getString(R.string.settings_server), new Intent(this, ServerActivity.class));

            // The subtitle appears only once a server is stored, so a first-time setup shows just
            // the title.
            if (serverController.isServerSet()) {
                serverRow.setSubtitle(serverController.getServer());
            }

            settingsRowModels.add(serverRow);
        }

        if (canShowPINOption(sessionController)) {
            final String pinString = getString(R.string.settings_offline_pin);
            settingsRowModels.add(new SettingsRowModel(OFFLINE_PIN_IDENTIFIER, pinString, new Intent(this, PinSetupActivity.class)));
        }


        if (canShowStartPageOption(appConfig)) {
            final String startPageString = getString(R.string.settings_start_page);
            settingsRowModels.add(new SettingsRowModel(START_PAGE_IDENTIFIER, startPageString, new Intent(this, StartPageActivity.class)));
        }

        // App info has no condition, so the list always has at least this one row.
        settingsRowModels.add(new SettingsRowModel(APP_INFO_IDENTIFIER, getString(R.string.settings_app_info), new Intent(this, AppInfoActivity.class)));

        // The more settings row is shown only when the configuration allows debug logs.
        if(allowDebugLogs(appConfig)) {
            settingsRowModels.add(new SettingsRowModel(MORE_SETTINGS_IDENTIFIER, getString(R.string.settings_more_settings), new Intent(this, MoreSettingsActivity.class)));
        }
        return settingsRowModels;
    }

    SettingsAdapter settingsAdapter(ArrayList<SettingsRowModel> appInfoModels) {
        return new SettingsAdapter(this, appInfoModels);
    }

    ListView settingsListView() {
        return (ListView) findViewById(R.id.settings_list_view);
    }

    private ImageButton backButton() {return (ImageButton) findViewById(R.id.settings_back_button); }

    /**
     * shouldRefreshUI is true only from onActivityResult, after the server screen has saved a URL.
     */
    private void closeView(boolean shouldRefreshUI) {
        int resultCode = shouldRefreshUI ? RESULT_OK : RESULT_CANCELED;
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_CANCELED from the server screen leaves this list open and unchanged.
        if (RESULT_OK == resultCode) {
            closeView(true);
        }
    }

    public boolean canShowServerURLOptions(AppConfig appConfig) {
        return appConfig.getAllowGatewayChange();
    }

    public boolean allowDebugLogs(AppConfig appConfig) {
        return appConfig.getAllowDebugLogs();
    }

    public boolean canShowPINOption(SessionController sessionController) {
        // Both checks must pass. Short-circuit evaluation means mdmPolicyDataModel() is read only
        // when the session is valid.
        return sessionController.isSessionValid() && sessionController.mdmPolicyDataModel().offlineAccessPermitted;
    }

    public boolean canShowStartPageOption(AppConfig appConfig) {
        // The start page row is hidden in single-app mode.
        return !appConfig.isInSingleAppMode();
    }
}
