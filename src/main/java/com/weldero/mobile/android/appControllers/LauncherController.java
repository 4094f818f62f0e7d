/*
 * Keeps the ordered list of favourite apps shown by a launcher view and records which apps are
 * running. It gives each launched app one of a fixed set of activity classes, so several apps can
 * be open side by side. List positions are mirrored into each AppDataModel's listOrder in the
 * shared AWContainerApp.mAppsListData, and the bound LauncherViewController is refreshed after
 * changes. AppClassPool, an LRU cache keyed by app name, hands out the activity classes. When it
 * evicts an app, entryRemoved uses removeClassFromRunList to mark that app closed. The controller
 * is a lazily created singleton, and reset rebuilds all of its state.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.LruCache;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.AppViewActivity10;
import com.weldero.mobile.android.activities.AppViewActivity2;
import com.weldero.mobile.android.activities.AppViewActivity3;
import com.weldero.mobile.android.activities.AppViewActivity4;
import com.weldero.mobile.android.activities.AppViewActivity5;
import com.weldero.mobile.android.activities.AppViewActivity6;
import com.weldero.mobile.android.activities.AppViewActivity7;
import com.weldero.mobile.android.activities.AppViewActivity8;
import com.weldero.mobile.android.activities.AppViewActivity9;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.viewControllers.LauncherViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LauncherController {
    /**
     * Equals the number of AppViewActivity classes in the pool array.
     */
    private static final int max_activity_classes = 10;
    private static volatile LauncherController mInstance;
    private LauncherViewController mVC = null;

    private ArrayList<String> mAppList;
    /**
     * Maps each running app's name to the activity class it was launched into; presence of a key
     * is what isRunning checks.
     */
    private HashMap<String,Class> mRunList;
    /**
     * Capacity of the class pool.
     */
    private int mMaxApps;

    private AppClassPool mClassPool;

    private LauncherController() {
        reset();
    }

    /**
     * mMaxApps is the smaller of 9 (max_activity_classes - 1) and the configured limit: a limit of
     * 4 gives 4, a limit of 20 gives 9. A new pool forgets earlier class assignments, and the
     * bound view is not refreshed.
     */
    public void reset(){
        mMaxApps = max_activity_classes -1;
        if(AWContainerApp.appConfig.getMaxAllowedOpenApps() < mMaxApps) {
            mMaxApps = AWContainerApp.appConfig.getMaxAllowedOpenApps();
        }

        mAppList = new ArrayList<String>();
        mRunList = new HashMap<String,Class>();
        mClassPool = new AppClassPool(mMaxApps);
    }

    /**
     * mInstance is volatile, so a thread that sees it non-null also sees the fully built
     * controller.
     */
    public static LauncherController getInstance() {
        if (mInstance == null) {
            synchronized (LauncherController.class) {
                if (mInstance == null)
                    mInstance = new LauncherController();
            }
        }
        return mInstance;
    }

    /**
     * A non-null view is refreshed immediately on binding.
     */
    public void bindToViewController(LauncherViewController viewCon){
        mVC = viewCon;
        if(mVC != null){
            mVC.refreshView();
        }
    }

    public void releaseViewController(LauncherViewController theViewController) {
        // Only the currently bound view can unbind itself, so a stale view releasing late cannot
        // clear a newer binding.
        if (mVC != null && mVC.equals(theViewController)) {
            mVC = null;
        }
    }

    /**
     * Rebuilds mAppList from stored listOrder values by filling a sparse slot array, then
     * compacting it. Example: A=0, B=3 and C=-1 with three apps give maxAppListSize 3 and slots
     * [A,null,null,B]. C is skipped, the result is [A,B], and reindexing stores A=0, B=1, C=-1.
     */
    public void initAppList(){
        mAppList.clear();
        int appListSize = AWContainerApp.mAppsListData.size();
        if(appListSize > 0){
            Set<String> keys = AWContainerApp.mAppsListData.keySet();
            // Starts at the app count but grows to the largest listOrder, because stored orders
            // may have gaps.
            int maxAppListSize = appListSize;

            for(int i=0; i<appListSize; i++){
                AppDataModel app = AWContainerApp.mAppsListData.getByIndex(i);
                if( app.listOrder > maxAppListSize ){
                    maxAppListSize = app.listOrder;
                }
            }

            ArrayList<String> appNames = new ArrayList<>(maxAppListSize + 1);
            for(int i=0; i<=maxAppListSize; i++) {
                appNames.add(i, null);
            }

            for(String key : keys) {
                AppDataModel app = AWContainerApp.mAppsListData.get(key);
                // A negative order means the app is not in the list. Two apps with the same order
                // share one slot, and the later key overwrites the earlier one.
                if(app.listOrder >= 0) {
                    appNames.set(app.listOrder, app.name);
                }
            }

            int indx = 0;
            for(int i = 0; i < appNames.size(); i++) {
                if (appNames.get(i) != null) {
                    // Each insertion reindexes every app, so apps not yet inserted briefly hold
                    // -1.
                    addApp(appNames.get(i), indx);
                    ++indx;
                }
            }
        }

        if(mVC != null){
            mVC.refreshView();
        }
    }

    private void addApp(String app_name, int at_position){
        mAppList.add(at_position, app_name);
        reIndexAppsList();
    }

    /**
     * Sets each app's listOrder to its position in mAppList, or -1 when indexOf finds nothing.
     * Positions are matched against the map key, so keys and the names stored in mAppList must
     * agree.
     */
    private void reIndexAppsList() {
        Set<String> keys = AWContainerApp.mAppsListData.keySet();
        for(String key : keys){
            AppDataModel app = AWContainerApp.mAppsListData.get(key);
            app.listOrder = mAppList.indexOf(key);
        }
    }

    public int getAppCount(){
        return mAppList.size();
    }

    public String getAppName(int pos){
        if(pos >= 0 && pos < mAppList.size()){
            return mAppList.get(pos);
        } else {
            return null;
        }
    }


    /**
     * app_name must exist in mAppsListData, or app is null and the next line throws. The stored
     * listOrder is used as the index, so it must still match mAppList.
     */
    public void removeApp(String app_name){
        AppDataModel app = AWContainerApp.mAppsListData.get(app_name);
        int current_position = app.listOrder;
        if(current_position >= 0 && current_position < mAppList.size()){
            mAppList.remove(current_position);
        }
        reIndexAppsList();

        // Only the run list is touched; the app keeps its entry in the class pool.
        if (mRunList.containsKey(app_name)) {
            mRunList.remove(app_name);
        }

        if(mVC != null){
            mVC.removeApp(app_name);
        }
    }

    /**
     * Appends at the end and marks the app as a favourite. The view is told the new position,
     * which is the list size before the append.
     */
    public void addApp(String app_name){
        int app_count = mAppList.size();
        AppDataModel app = AWContainerApp.mAppsListData.get(app_name);
        if(app != null){
            app.isFavourite = true;
            app.listOrder = app_count;
            addApp(app_name, app_count);
        }
        if(mVC != null){
            mVC.addApp(app_name, app_count);
        }
    }

    /**
     * Returns silently on null arguments, on an app still installing, or on a name found in
     * neither the apps nor the components map.
     */
    public void launchApp(Activity launchingActivity, String appName, Bundle notificationBundle, String queryStr){
        if (launchingActivity == null
            || appName == null
            || appIsUpdating(appName)
            || !(AWContainerApp.mAppsListData.containsKey(appName) || AWContainerApp.mComponentsListData.containsKey(appName))) {
            return;
        }

        // Returns the app's existing class and marks it recently used. On a miss, create assigns a
        // class, which may evict the least recently used app; entryRemoved then marks that app
        // closed.
        Class theClass = mClassPool.get(appName);

        Intent intent = new Intent(launchingActivity, theClass);

        // Bring an already running instance of the app's activity to the front
        // instead of starting another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The target activity reads launch_app_name, and appQuery and notify_bundle only when they
        // were supplied.
        intent.putExtra("launch_app_name", appName);
        if(queryStr != null) {
            intent.putExtra("appQuery", queryStr);
        }
        if(notificationBundle != null) {
            intent.putExtra("notify_bundle", notificationBundle);
        }
        launchingActivity.startActivity(intent);
        appLaunched(appName,theClass);
    }

    public boolean appIsUpdating(String appName){
        boolean result = false;
        AppDataModel app = AWContainerApp.mAppsListData.get(appName);
        if(app != null && app.installInProgress){
            result = true;
        }
        return result;
    }

    /**
     * Marks closed the first app found holding theClass. The loop stops immediately, so
     * appClosed's map removal cannot disturb the ongoing iteration.
     */
    public void removeClassFromRunList(Class theClass) {
        for (String key : mRunList.keySet()) {
            Class runningClass = mRunList.get(key);
            if (runningClass.equals(theClass)) {
                appClosed(key);
                break;
            }
        }
    }

    public void appLaunched(String app_name, Class runningClass){
        mRunList.put(app_name,runningClass);
        if(mVC != null){
            mVC.refreshTile(app_name);
        }
    }

    public void appClosed(String app_name){
        if(mRunList.containsKey(app_name)){
            mRunList.remove(app_name);
        }
        if(mVC != null){
            mVC.refreshTile(app_name);
        }
    }

    public boolean isRunning(String app_name){
        return mRunList.containsKey(app_name);
    }

    /**
     * Returns false and starts nothing when the app is not running. The pool lookup also refreshes
     * the app's LRU position.
     */
    public boolean sendNotificationToApp(Activity notificationSourceActivity, String app_name, Bundle extraData){
        boolean notificationSent = false;
        if(isRunning(app_name)){
            Class theClass = mClassPool.get(app_name);
            Intent intent = new Intent(notificationSourceActivity, theClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("launch_app_name", app_name);
            intent.putExtra("notify_bundle", extraData);
            notificationSourceActivity.startActivity(intent);
            notificationSent = true;
        }
        return notificationSent;
    }

    public void updateAppState(String appName) {
        if(mVC != null){
            mVC.refreshTile(appName);
        }
    }

    /**
     * Keyed by app name with one unit per entry, so at most mMaxSize apps hold a class at once.
     */
    private class AppClassPool extends LruCache<String, Class> {
        private Class mClassList[] = {
                AppViewActivity1.class, AppViewActivity2.class, AppViewActivity3.class, AppViewActivity4.class, AppViewActivity5.class,
                AppViewActivity6.class, AppViewActivity7.class, AppViewActivity8.class, AppViewActivity9.class, AppViewActivity10.class
        };
        /**
         * Count of classes handed out for the first time; once it reaches mMaxSize, classes are
         * only reused.
         */
        private int mNewClassIdx;
        private int mMaxSize;
        private Class mNextAvailableClass;

        public AppClassPool(int maxSize) {
            super(maxSize);
            mMaxSize = maxSize;
            mNewClassIdx = 0;
            mNextAvailableClass = mClassList[mNewClassIdx];
        }

        /**
         * Called by LruCache.get on a miss. The first apps get AppViewActivity1, AppViewActivity2
         * and so on in array order. Once all are handed out, the first snapshot entry (the least
         * recently accessed) gives up its class. With mMaxSize 9, the tenth distinct app takes
         * that class, and the cache then evicts the old holder when trimming.
         */
        protected Class create(String key) {
            Class tmpClass = null;
            if (mNewClassIdx < mMaxSize) {
                tmpClass = mClassList[mNewClassIdx];
                ++mNewClassIdx;
                mNextAvailableClass = tmpClass;
            } else {
                // All classes are in use: reuse the class of the least recently used entry
                Map.Entry<String, Class> entry;
                Iterator<Map.Entry<String, Class>> itr = snapshot().entrySet().iterator();
                if (itr.hasNext()) {
                    entry = itr.next();
                    tmpClass = entry.getValue();
                    mNextAvailableClass = tmpClass;
                }
            }

            // With an empty snapshot in the reuse branch, the previously returned class is handed
            // out again.
            return mNextAvailableClass;
        }

        /**
         * Runs on evictions and removals. The new app is added to the run list only after launch,
         * so the class found in the run list belongs to the displaced app.
         */
        protected void entryRemoved(boolean evicted, String key, Class oldClass, Class newClass){
            removeClassFromRunList(oldClass);
        }
    }
}
