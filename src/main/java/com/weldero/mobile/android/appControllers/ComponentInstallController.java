/*
 * Starts an install or update for each entry in the shared components list whose status is
 * "installable" or "updatable" and that is not already being installed. Each such entry gets its
 * own AppInstallController, given a null first argument, the entry's name and a type, and its
 * install is started before the log line is written.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

public class ComponentInstallController {
  private static final String TAG = "ComponentInstallCtrl";

  private AppListDataModel mAppList;

  public ComponentInstallController() {

  }

  public void updateComponents() {
    // The list currently held in AWContainerApp.mComponentsListData is used on every call, so
    // entries added to it since an earlier run are also checked.
    bindToAppList(AWContainerApp.mComponentsListData);

    for (String appName : mAppList.keySet()) {
      AppDataModel app = mAppList.get(appName);
      if (("installable".equals(app.installStatus) || "updatable".equals(app.installStatus))
          && !app.installInProgress) {

        String appType;
        // The type is "app" whenever the types contain "app", so an entry listing both "app" and
        // "component" is installed as "app"; any other entry becomes "component".
        if (!app.types.contains("app")) {
          appType = "component";
        } else {
          appType = "app";
        }

        AppInstallController installer = new AppInstallController(null, app.name, appType);
        installer.startInstall();
        if ("installable".equals(app.installStatus)) {
          DebugLog.d(TAG, "Installing Component: " + app.name);
        }
        if ("updatable".equals(app.installStatus)) {
          DebugLog.d(TAG, "Updating Component: " + app.name);
        }
      }
    }
  }

  private void bindToAppList(AppListDataModel theApps) {
    mAppList = theApps;
  }
}
