/*
 * Drives the app library screen: a list of apps with per-row icon, name, description, favourite
 * star and an install, update or remove command, plus the header buttons and unread-notification
 * badges around it. refreshView rebinds to the shared app list, switches the first-time welcome
 * controls, then creates the adapter once or notifies it, and re-registers the notification
 * callback. The adapter passes each row to configureItemView, which tags the row with the app
 * name. Later icon downloads and install-progress updates use that tag to find the row again with
 * findViewWithTag. Removing an app goes through a confirm dialog that deletes the app and clears
 * its stored objects, notifications and cache.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.appControllers.AWCacheController;
import com.weldero.mobile.android.appControllers.AppDeleteController;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LibraryViewController extends ViewController implements AppDeleteController.AsyncResponse {
    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "LibraryViewController";

    /**
     * Hosting activity, cast to LibraryActivity for showing the app sorter and for fetching the
     * app list.
     */
    private AWActivity mActivity;
    /**
     * Root layout searched for the first-time controls, footer and swipe container.
     */
    private ViewGroup mMainView;
    private ListView mListView;
    private AppListDataModel mAppList;
    /**
     * Stays null until refreshView first sees a non-null list; after that, refreshes only notify
     * it.
     */
    private AppListAdapter mAdapter = null;
    public SwipeRefreshLayout mSwipeContainer;
    /**
     * Set on pull-to-refresh when online, so that setIconImage downloads each icon again instead
     * of using local files.
     */
    private boolean mRefreshIcons = false;
    /**
     * Names whose icons were downloaded again since the last pull; each pull starts a new empty
     * list, so each icon is fetched at most once per pull.
     */
    private ArrayList<String> mRefreshedIcons;

    /**
     * Keeps a reference to the shared list and does not copy it. The layout must contain
     * library_list, because mListView is used without null checks.
     */
    public LibraryViewController(AWActivity theActivity, ViewGroup theView) {
        mActivity = theActivity;
        mMainView = theView;
        mListView = (ListView)theView.findViewById(R.id.library_list);
        bindToAppList(AWContainerApp.mAppsListData);
        bindToView(mListView);
    }

    /**
     * Only stores the reference; nothing is redrawn until refreshView or the adapter reads
     * mAppList again.
     */
    public void bindToAppList(AppListDataModel theApps) {
        mAppList = theApps;
    }

    /**
     * Rebinding first means a notified adapter reads the current shared list. Each call installs a
     * new notification callback, which replaces the one from the last call.
     */
    public void refreshView() {
        bindToAppList(AWContainerApp.mAppsListData);
        if (mActivity.getSessionController().hasPreviousLogin()) {
            hideFirstTimeControls();
        }
        else {
            showFirstTimeControls();
        }

        // If the shared list is null, no adapter is attached and the list stays empty.
        if (mAppList != null) {
            if (mAdapter == null) {
                mAdapter = new AppListAdapter();
                mListView.setAdapter(mAdapter);
            }
            else {
                mAdapter.notifyDataSetChanged();
            }
        }

        showNotificationIndicator();
        AWContainerApp.mNotificationsController.setNewNotificationCallback(new NotificationsController.NewNotificationCallback() {
            @Override
            public void newNotification() {
                // The badge update touches views, so it is posted to the UI thread.
                mActivity.runOnUiThread(() -> showNotificationIndicator());
            }
        });
    }

    private void showNotificationIndicator() {
        int count = AWContainerApp.mNotificationsData.getUnreadNotificationCount();
        updateNotificationIndicator(R.id.app_header_activity_count, R.id.side_nav_activity_count, count);
    }

    /**
     * The header badge and the side-nav badge are each looked up and null-checked on their own.
     * For example, a count of 3 shows "3" on both, and 0 or less clears and hides them. It ends
     * with setupHeaderView, so every badge update also resets the header buttons and reinstalls
     * their tap handlers.
     */
    private void updateNotificationIndicator(int resourceID, int activityResourceID, int count) {
        TextView headerCount = (TextView) mActivity.mLayoutController.getHeaderView().findViewById(resourceID);
        if (headerCount != null) {
            if (count > 0) {
                headerCount.setText(String.valueOf(count));
                headerCount.setVisibility(View.VISIBLE);
            }
            else {
                headerCount.setText("");
                headerCount.setVisibility(View.GONE);
            }
        }
        TextView sideCount = (TextView)mActivity.mLayoutController.getSideViewContainer().findViewById(activityResourceID);
        if (sideCount != null) {
            if (count > 0) {
                sideCount.setText(String.valueOf(count));
                sideCount.setVisibility(View.VISIBLE);
            }
            else {
                sideCount.setText("");
                sideCount.setVisibility(View.GONE);
            }
        }
        setupHeaderView();
    }

    /**
     * LEFT_TWO matches no branch in setHeaderButtonToDefault, so its appearance is left as it is.
     * Closing the switcher restores RIGHT_ONE, so the highlighted app-menu image does not stay
     * after the menu is gone.
     */
    private void setupHeaderView() {
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);
        mActivity.mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler() {
            @Override public void onLeftButtonOneTap() {
                leftButtonOneTap();
            }
            @Override public void onLeftButtonTwoTap() {
                leftButtonTwoTap();
            }
            @Override public void onRightButtonOneTap() {
                rightButtonOneTap();
            }
            @Override public void onRightButtonTwoTap() {
                rightButtonTwoTap();
            }
        };
        mActivity.mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle() {
            @Override public void onSwitcherDidOpen() {
            }
            @Override public void onSwitcherDidClose() {
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }
        };
    }

    /**
     * Both right buttons depend on the favourites count. With 0 favourites they get NONE; with 1
     * or more they show the app menu and settings images.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName buttonName) {
        if (buttonName.equals(LayoutController.ButtonName.LEFT_ONE)) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.HAMBURGER);
        }
        if (buttonName.equals(LayoutController.ButtonName.RIGHT_ONE)) {
            if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            }
            else {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
            }
        }
        if (buttonName.equals(LayoutController.ButtonName.RIGHT_TWO)) {
            if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.SETTINGS);
            }
            else {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.NONE);
            }
        }
    }
    private void leftButtonOneTap() {
        mActivity.mLayoutController.toggleSideView();
    }
    private void leftButtonTwoTap() {
    }
    /**
     * The state is read after the toggle, so the highlighted image appears exactly while the app
     * menu is open.
     */
    private void rightButtonOneTap() {
        mActivity.mLayoutController.toggleTopView();
        if (mActivity.mLayoutController.appMenuIsDisplayed()) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
        }
        else {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
        }
    }
    private void rightButtonTwoTap() {
        ((LibraryActivity)mActivity).showAppSorter();
    }

    /**
     * The activity_title string has every "$" replaced with the user's familiar name; for example
     * "Welcome, $" becomes "Welcome, " followed by that name. Each call attaches a new listener to
     * the finished button, replacing the earlier one.
     */
    private void showFirstTimeControls() {
        mMainView.findViewById(R.id.library_first_time).setVisibility(View.VISIBLE);
        TextView welcomeTextView = (TextView)mMainView.findViewById(R.id.library_welcome);
        StringBuilder buffer = new StringBuilder(mActivity.getResources().getString(R.string.activity_title));
        String replacement = AWContainerApp.mUserData.getBestFamiliarName();
        welcomeTextView.setText(buffer.toString().replace("$", replacement));
        mMainView.findViewById(R.id.library_footer).setVisibility(View.VISIBLE);
        View finishedButton = mMainView.findViewById(R.id.library_finished_button);
        if (finishedButton != null) {
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is stored before refreshView runs, so the refresh takes the
                    // hideFirstTimeControls branch.
                    mActivity.getSessionController().setHasPreviousLogin(true);
                    refreshView();
                }
            });
        }
    }

    private void hideFirstTimeControls() {
        mMainView.findViewById(R.id.library_first_time).setVisibility(View.GONE);
        mMainView.findViewById(R.id.library_footer).setVisibility(View.GONE);
    }

    /**
     * Pull-to-refresh only re-fetches icons when online; offline, setIconImage keeps using local
     * files. The new empty list lets every row download its icon once during the coming rebinds.
     */
    protected void addEventListeners() {
        mSwipeContainer = (SwipeRefreshLayout)mMainView.findViewById(R.id.library_swipe_container);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshIcons = !mActivity.getSessionController().isWorkingOffline();
                mRefreshedIcons = new ArrayList<String>();
                ((LibraryActivity)mActivity).triggerFetchAppList();
            }
        });
        mSwipeContainer.setColorSchemeResources(R.color.button_fg, R.color.button_bg);
    }

    /**
     * Result from AppDeleteController. The list is fetched again only when working offline and the
     * delete reported true; in every other case nothing happens here.
     */
    public void handleDeletedAppAsyncTaskCallback(Boolean output) {
        if (AWContainerApp.mSessionController.isWorkingOffline() && output) {
            ((LibraryActivity)mActivity).triggerFetchAppList();
        }
    }

    /**
     * Does nothing when the row is not on screen (no view carries the tag) or the app is no longer
     * in the list.
     */
    public void configureItemView(String itemName) {
        View view = mListView.findViewWithTag(itemName);
        AppDataModel item = mAppList.get(itemName);
        if (view != null && item != null) {
            configureItemView(item, view);
        }
    }

    /**
     * Rows are recycled, so every part of the row state is set explicitly. The icon is cleared
     * first so the previous app's image is not shown while the new one loads.
     */
    public void configureItemView(final AppDataModel item, final View view) {
        view.setTag(item.name);

        TextView name = (TextView)view.findViewById(R.id.lib_item_name);
        name.setText(item.displayName);

        ImageView icon = ((ImageView)view.findViewById(R.id.lib_item_icon));
        icon.setImageBitmap(null);
        icon.destroyDrawingCache();
        setIconImage(icon, item);

        TextView desc = (TextView)view.findViewById(R.id.lib_item_desc);
        desc.setText(item.description);

        ImageView fav = (ImageView)view.findViewById(R.id.lib_item_fav);
        // Installable apps cannot be favourited, so their star is hidden. A listOrder of 0 or more
        // counts as favourite (star on); a negative value such as -1 shows the star off.
        if (item.installStatus.equals("installable")) {
            fav.setVisibility(View.INVISIBLE);
        }
        else {
            fav.setVisibility(View.VISIBLE);
            if (item.listOrder >= 0) {
                fav.setImageResource(R.drawable.favourite_on);
            } else {
                fav.setImageResource(R.drawable.favourite_off);
            }
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFavourite(item, view);
                }
            });
        }

        ProgressBar progress = (ProgressBar)view.findViewById(R.id.lib_item_progress);
        progress.setProgress(0);
        progress.setVisibility(View.INVISIBLE);

        View spinner = view.findViewById(R.id.lib_item_spinner);
        spinner.setVisibility(View.INVISIBLE);

        ImageButton command = (ImageButton)view.findViewById(R.id.lib_item_command);
        command.setVisibility(View.VISIBLE);
        setAppCommand(item, command);
        // installStatus is read when the button is clicked, not when the row is bound. Any status
        // other than the three listed does nothing.
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String installStatus = item.installStatus;
                if (installStatus.equals("installable")) {
                    installApplication(item, view);
                }
                else if (installStatus.equals("updatable")) {
                    updateApplication(item, view);
                }
                else if (installStatus.equals("installed")) {
                    removeApplication(item, view);
                }
            }
        });
        // Offline, an app that is not available offline is dimmed and gets no launch listener. A
        // recycled row first drops the previous app's listener and dimming.
        view.setOnClickListener(null);
        view.setAlpha(1f);
        // Rows whose app is not runnable get no launch listener and no dimming.
        if (item.isRunnable()) {
            if (AWContainerApp.mSessionController.isWorkingOffline() && !item.availableOffline) {
                view.setAlpha(0.35f);
            }
            else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedItem) {
                        launchTheApp(item, view);
                    }
                });
            }
        }
        // An install in progress overrides the progress, command and spinner state set just above.
        if (item.installInProgress) {
            setUpViewForInstall((ViewGroup)view);
        }
    }
    /**
     * Any status other than installable or updatable gets the remove image. Offline, only
     * installed apps keep a visible command. configureItemView makes the button visible before
     * calling this, so the hide here is the one that takes effect.
     */
    public void setAppCommand(AppDataModel app, ImageButton command) {
        String installStatus = app.installStatus;
        Resources res = AWContainerApp.Application.getResources();
        Drawable img = res.getDrawable(R.drawable.remove);
        if (installStatus.equals("installable")) {
            img = res.getDrawable(R.drawable.add);
        }
        else if (installStatus.equals("updatable")) {
            img = res.getDrawable(R.drawable.refresh);
        }
        if (mActivity.getSessionController().isWorkingOffline() && !installStatus.equals("installed")) {
            command.setVisibility(View.INVISIBLE);
        }
        else {
            command.setImageDrawable(img);
        }
    }

    /**
     * Tries the saved thumbnail first, then the full icon file, and downloads only when neither
     * exists or a refresh is forced. For example, after a pull while online, an app not yet in
     * mRefreshedIcons is downloaded even if it has local files. A successful download adds its
     * name, so later binds use the files again. A failed download adds nothing, so the next bind
     * tries again.
     */
    public void setIconImage(final ImageView icon, final AppDataModel app) {
        final String theAppName = app.name;

        if (mRefreshedIcons == null) {
            mRefreshedIcons = new ArrayList<String>();
        }
        boolean shouldRefreshIcon = (mRefreshIcons
                && !mRefreshedIcons.contains(theAppName)
                && !mActivity.getSessionController().isWorkingOffline());

        if (AWContainerApp.mFileManager.hasAppIconThumbnail(app.name) && !shouldRefreshIcon) {
            updateIconView(app.name, icon,true);
        }
        else if (AWContainerApp.mFileManager.hasAppIconFile(app.name) && !shouldRefreshIcon) {
            updateIconView(app.name, icon, false);
        }
        else {
            AWContainerApp.mFileManager.downloadAppIcon(app.name, new FileManager.FileOpCallback() {
                @Override
                public void onComplete(FileManager.FileOpResult result) {
                    if (result.success) {
                        if (mRefreshedIcons != null && !mRefreshedIcons.contains(theAppName)) {
                            mRefreshedIcons.add(theAppName);
                        }
                        // The downloaded icon is applied to whichever row carries the app's tag at
                        // that moment, not to the captured ImageView. A row recycled for another
                        // app in the meantime therefore does not receive this icon.
                        updateAppIcon(result.file, theAppName);
                    }
                    else {
                        DebugLog.d(TAG, "Unable to load icon file for " + app.name + ";" + result.errorString);
                    }
                }
            });
        }
    }

    /**
     * Removes its own draw listener first, so one prepare call leads to one saved thumbnail. It
     * skips a null drawing cache or one with zero height. A failed write is only logged.
     */
    private void createImageThumbnail(ImageView image, String appName, ViewTreeObserver.OnDrawListener self) {
        image.getViewTreeObserver().removeOnDrawListener(self);

        image.setDrawingCacheEnabled(true);
        Bitmap loadedBitmap = image.getDrawingCache();
        if (loadedBitmap != null && loadedBitmap.getHeight() > 0) {
            try {
                AWContainerApp.mFileManager.createAppIconThumbnail(loadedBitmap, appName);
            } catch (IOException e) {
                DebugLog.d(TAG, "createImageThumbnail", e);
            }
        }
    }

    /**
     * localFile is not used; the icon is loaded again through the file manager by app name.
     * Nothing happens if the row has scrolled off.
     */
    private void updateAppIcon(File localFile, String appName) {
        ViewGroup view = (ViewGroup)mListView.findViewWithTag(appName);
        if (view != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.lib_item_icon);
            if (icon != null) {
                updateIconView(appName, icon, false);
            }
        }
    }

    /**
     * If the file cannot be decoded, decodeFile returns null and the image is cleared. After a
     * full-size icon is shown, a thumbnail is scheduled so later binds can use the thumbnail
     * branch.
     */
    private void updateIconView(final String appName, final ImageView image, boolean forThumbnail) {
        File loadFile = (forThumbnail) ?
            AWContainerApp.mFileManager.getAppIconThumbnail(appName) :
            AWContainerApp.mFileManager.getAppIconFile(appName);

        Bitmap loadedBitmap = BitmapFactory.decodeFile(loadFile.getAbsolutePath());
        image.invalidate();
        image.setImageBitmap(loadedBitmap);

        if (!forThumbnail) {
            prepareViewForThumbnail(appName, image);
        }
    }

    /**
     * The listener keeps a reference to itself so that the posted runnable can remove it. The work
     * is posted rather than done in onDraw because an OnDrawListener cannot be removed during its
     * own dispatch, and the drawing cache is only useful after a draw has happened.
     */
    private void prepareViewForThumbnail(final String appName, final ImageView image) {
        // use onDraw to create thumbnails
        DebugLog.d(TAG, "Prepare view for thumbnail for app:" + appName);
        ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
            private ViewTreeObserver.OnDrawListener self = this;

            @Override
            public void onDraw() {
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        createImageThumbnail(image, appName, self);
                    }
                });
            }
        };
        image.getViewTreeObserver().addOnDrawListener(drawListener);
    }

    /**
     * stage is not used; any call only switches the row to the spinner state. It is a no-op when
     * the row is off screen.
     */
    public void updateInstallProgress(String appName, int stage) {
        ViewGroup itemView = (ViewGroup)mListView.findViewWithTag(appName);
        if (itemView != null) {
            setUpViewForInstall(itemView);
        }
    }

    /**
     * Checks runnability again and skips the launch when no launcher is set.
     */
    private void launchTheApp(AppDataModel app, View clickedItem) {
        if (app.isRunnable() && AWContainerApp.mLauncher != null) {
            AWContainerApp.mLauncher.launchApp(mActivity, app.name, null, null);
        }
    }

    /**
     * The star image is not changed here; it changes when the row is bound again. The header is
     * refreshed because the favourites count decides whether the right buttons show.
     */
    private void toggleFavourite(AppDataModel app, View item) {
        if (app.listOrder >= 0) {
            AWContainerApp.mAppListController.appDisfavoured(app.name);
        }
        else {
            AWContainerApp.mAppListController.appFavoured(app.name);
        }
        setupHeaderView();
    }

    /**
     * Replaces the progress bar and command with the spinner; the progress is reset to 0 and stays
     * hidden.
     */
    private void setUpViewForInstall(ViewGroup itemView) {
        if (itemView != null) {
            ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.lib_item_progress);
            progress.setProgress(0);
            progress.setVisibility(View.INVISIBLE);

            View command = itemView.findViewById(R.id.lib_item_command);
            command.setVisibility(View.INVISIBLE);

            View spinner = itemView.findViewById(R.id.lib_item_spinner);
            spinner.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The row switches to the spinner before the session check. If reauthentication fails, no
     * install starts and the row keeps the spinner until it is bound again.
     */
    private void installApplication(AppDataModel app, View item) {
        final AppInstallController installer = new AppInstallController(mActivity, app.name);
        ViewGroup view = (ViewGroup)item;
        setUpViewForInstall(view);

        if (mActivity.getSessionController().isSessionValid()) {
            installer.startInstall();
        }
        else {
            mActivity.getSessionController().reauthenticate(mActivity, new SessionController.ReauthenticationCallback() {
                @Override public void onSuccess() {
                    installer.startInstall();
                }
                @Override public void onFail() {
                }
            });
        }
    }
    /**
     * Updates use exactly the same path as installs.
     */
    private void updateApplication(AppDataModel app, View item) {
        installApplication(app, item);
    }
    /**
     * On confirm, the app is removed from favourites first, and then the delete controller is
     * created. It is given this class as its AsyncResponse, so its result comes back through
     * handleDeletedAppAsyncTaskCallback. The app's stored objects, notifications and cache are
     * cleared next. The header and badges are redrawn because the favourites count and the unread
     * count may have fallen. The audit entry records the app as name(version).
     */
    private void removeApplication(final AppDataModel app, View clickedItem) {
        AlertDialogHelper.create(mActivity)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.remove_app_title)
            .setMessage(appMessageRemovalPrefix(app) + mActivity.getResources().getString(R.string.remove_app_body))
            .setPositiveButton(R.string.remove_app_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AWContainerApp.mAppListController.appDisfavoured(app.name);
                    new AppDeleteController(app.name, AWContainerApp.mAppListController, LibraryViewController.this);
                    removeRealm(app.name);
                    removeNotifications(app.name);
                    removeCache(app.name);
                    setupHeaderView();
                    showNotificationIndicator();
                    dialog.dismiss();
                    AWContainerApp.mAuditRequestController.auditEvent(
                            AuditRequestController.AuditEvent.UninstallApp,
                            app.name + "(" + app.version + ")",
                            app.name, app.version
                    );
                }})
            .setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * For example, a display name of "Maps" gives "Maps: ", and a null or empty display name gives
     * "", so the removal text is shown without a prefix.
     */
    public String appMessageRemovalPrefix(AppDataModel app) {
        return StringUtil.isNullOrEmpty(app.displayName) ? "" : app.displayName + ": ";
    }

    /**
     * Any exception is logged and not thrown on, so the remaining cleanup steps in the confirm
     * handler still run.
     */
    private void removeRealm(String appName) {
        RealmController realmController = new RealmController(appName);
        try {
            boolean success = realmController.deleteAll();
            if (!success) {
                DebugLog.d(TAG, "Couldn't delete app realm objects");
            }
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    private void removeNotifications(String appName) {
        AWContainerApp.mNotificationsController.deleteEventsForApp(appName, false);
    }

    private void removeCache(String appName) {
        AWCacheController awCacheController = new AWCacheController(appName);
        awCacheController.clearAllCacheData();
    }

    /**
     * Reads mAppList on every call, so notifyDataSetChanged is enough after bindToAppList swaps
     * the list. Item ids are taken from the model's hashCode.
     */
    private class AppListAdapter extends BaseAdapter {
        public int getCount() {
            return mAppList.size();
        }
        public Object getItem(int position) {
            return mAppList.getByIndex(position);
        }
        public long getItemId(int position) {
            return mAppList.getByIndex(position).hashCode();
        }
        /**
         * Inflates a new row only when there is no recycled view to reuse; configureItemView then
         * resets all of its state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final AppDataModel item = (AppDataModel)getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.app_library_item, parent, false);
            }
            configureItemView(item, convertView);
            return convertView;
        }
    }
}
