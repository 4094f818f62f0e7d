/*
 * Shows a settings list of version information. The first row is the launcher's own version,
 * followed by one row per installed or updatable app and a final privacy-policy link row. Tapping
 * a link row opens the URL in an in-app web view; app rows do nothing when tapped. The back button
 * just finishes the screen.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.AppInfoAdapter;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppInfoRowModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.util.ArrayList;

public class AppInfoActivity extends AutoLogoutActivity {

    /**
     * Read from the app-wide list when the activity is constructed, so later changes to that
     * static reference are not picked up.
     */
    private AppListDataModel mAppList = AWContainerApp.mAppsListData;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.settings_app_info);

        ListView listView = getListView();
        final ArrayList<AppInfoRowModel> listItems = getListItems(mAppList);
        AppInfoAdapter adapter = getAdapter(listItems);
        bindListView(listView, adapter, listItems);

        backButton().setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        } );
    }

    ListView getListView() {
        return (ListView) findViewById(R.id.settings_app_info_list_view);
    }

    /**
     * Row order is fixed: the launcher first, then apps in list order, and the privacy link last.
     * With three apps where one is not installed, the list has four rows.
     */
    ArrayList<AppInfoRowModel> getListItems(AppListDataModel appList) {
        ArrayList<AppInfoRowModel> tableData = new ArrayList<>();

        AppInfoRowModel appLinkRow = new AppInfoRowModel(
                         AppInfoController.AppInfoType.APP,
                        getString(R.string.general_build_properties_app_launcher_text),
                        getString(R.string.android_config_app_version_name));
        tableData.add(appLinkRow);

        for (int i = 0; i < appList.size(); i++) {
            AppDataModel app = appList.getByIndex(i);
            // The exact status strings installed and updatable are the only ones that qualify.
            // Other statuses, or a null status, leave the app out.
            if("installed".equals(app.installStatus) || "updatable".equals(app.installStatus)) {
                tableData.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP, app.displayName, app.version));
            }
        }

        tableData.add(new AppInfoRowModel(AppInfoController.AppInfoType.LINK,
                getString(R.string.settings_privacy_policy),
                getString(R.string.general_build_properties_privacy_policy_url)));
        return tableData;
    }

    AppInfoAdapter getAdapter(ArrayList<AppInfoRowModel> data) {
        return new AppInfoAdapter(this, data);
    }

    /**
     * The click handler indexes the same list the adapter shows, so positions line up as long as
     * both use this list.
     */
    void bindListView(ListView listView, AppInfoAdapter appInfoAdapter, final ArrayList<AppInfoRowModel> listItems) {
        listView.setAdapter(appInfoAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AppInfoRowModel item = listItems.get(position);
                if(item.getAppInfoType() == AppInfoController.AppInfoType.LINK) {
                    showPrivacyPolicy(item.getAppDisplayName(), item.getLink());
                }
            }
        });
    }

    /**
     * The row's display name becomes the web view title, and its link value is passed as the url
     * extra.
     */
    void showPrivacyPolicy(String appDisplayName, String url) {
        Intent webView = new Intent(this, ModalExternalWebviewActivity.class);
        webView.putExtra("title", appDisplayName);
        webView.putExtra("url", url);
        startActivity(webView);
    }

    private ImageButton backButton() {
        return (ImageButton) findViewById(R.id.appinfo_back_button);
    }

}
