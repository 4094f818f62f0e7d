/*
 * Shows the shared notifications list as an expandable list with one group per app, ordered by app
 * name, and that app's notifications as child rows. The constructor binds to the shared list and
 * polls every 100 ms until the notifications controller reports it loaded. It then builds
 * mAppNames and mDisplayGroups, which the inner adapter reads by group position. A row slides left
 * on a swipe to reveal a delete control; a tap launches the notification's target or expands or
 * collapses the group, through one shared OnTouchCallback. refreshView rebuilds everything, while
 * removeEvent, removeGroup and addEvent patch the two structures in place and notify the adapter.
 */
package com.weldero.mobile.android.viewControllers;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.views.SwipeListItemLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The ViewController for the Notifications View
 *
 */
public class NotificationsViewController extends ViewController {

    private static final String TAG = "NotificationsVC";

    private NotificationsActivity mActivity;
    private LinearLayout mMainView;
    private ExpandableListView mListView;
    private NotificationsListAdapter mListAdapter;
    private OnTouchCallback mOnTouchCallback;

    private NotificationsListDataModel mNotificationsList;
    /**
     * Keyed by app name. Every name in mAppNames needs an entry here, because the adapter looks
     * groups up by name without a null check in most places.
     */
    private HashMap<String, DisplayGroup> mDisplayGroups;
    /**
     * The order of this list is the adapter's group order, so index i is group position i;
     * onMainGroupTap relies on indexOf matching that position.
     */
    private ArrayList<String> mAppNames;

    /**
     * Keeps only apps that have entries in AWContainerApp.mAppsListData and are runnable, then
     * sorts them by String natural order, which is case-sensitive: ["mail", "Chat"] becomes
     * ["Chat", "mail"]. Both structures are rebuilt from scratch. The adapter is created on the
     * first call made while a list view exists; later calls only notify it.
     */
    private void reloadNotifications() {
        ArrayList<String> names = mNotificationsList.getAppsWithNotifications();
        mAppNames = new ArrayList<>();
        AppDataModel appData;
        for (String appName : names) {
            appData = AWContainerApp.mAppsListData.get(appName);
            // Notifications of apps with no app data, or whose app is not runnable, get no group
            // and are not shown.
            if (appData != null && appData.isRunnable()) {
                mAppNames.add(appName);
            }
        }
        Collections.sort(mAppNames);

        // Replaced wholesale, so groups of apps that no longer have notifications disappear.
        mDisplayGroups = new HashMap<>();
        for (String appName : mAppNames) {
            addDisplayGroup(appName);
        }

        // When no list view is set yet, no adapter is created; bindToView attaches one later if it
        // exists.
        if (mListView != null) {
            if (mListAdapter == null) {
                mListAdapter = new NotificationsListAdapter();
                mListView.setAdapter(mListAdapter);
            } else {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null or empty names are ignored. put replaces any existing group for the same app, and the
     * new header is derived from the app's current keys.
     */
    private void addDisplayGroup(String appName) {
        if (appName == null || appName.isEmpty()) {
            return;
        }

        ArrayList<NotificationsListDataModel.ItemKey> items = mNotificationsList.getNotificationKeysForApp(appName);
        // Reverse of ItemKey's natural order, so the key that compares greatest becomes child 0
        // and also feeds the header first.
        Collections.sort(items, Collections.<NotificationsListDataModel.ItemKey>reverseOrder());

        DisplayGroup g = new DisplayGroup();
        g.setItemList(items);

        mDisplayGroups.put(appName, g);

    }

    @Override
    protected void addEventListeners() {
    }

    @Override
    public void refreshView() {
        reloadNotifications();
        View emptyListView = mMainView.findViewById(R.id.activity_empty);
        // INVISIBLE rather than GONE, so the empty view keeps its space in the layout.
        emptyListView.setVisibility((mAppNames == null || mAppNames.isEmpty()) ? View.VISIBLE : View.INVISIBLE);

        // Runs after the reload, so the right button reflects the current favourites count each
        // time the view is refreshed.
        setupHeaderView();
    }

    /**
     * Installs a new tap handler and switcher callback on the activity's layout controller,
     * replacing whatever was set before, so each refresh re-routes header taps to this controller.
     */
    private void setupHeaderView() {

        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        // setHeaderButtonToDefault only changes LEFT_ONE and RIGHT_ONE, so this call and the
        // RIGHT_TWO call leave their buttons unchanged.
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        mActivity.mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler() {
            @Override
            public void onLeftButtonOneTap() {
                leftButtonOneTap();
            }

            @Override
            public void onLeftButtonTwoTap() {
                leftButtonTwoTap();
            }

            @Override
            public void onRightButtonOneTap() {
                rightButtonOneTap();
            }

            @Override
            public void onRightButtonTwoTap() {
                rightButtonTwoTap();
            }
        };

        mActivity.mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle() {
            @Override
            public void onSwitcherDidClose() {
                // Clears any highlighted app-menu icon once the switcher has closed.
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }

            @Override
            public void onSwitcherDidOpen() {

            }
        };
    }

    private void setHeaderButtonToDefault(LayoutController.ButtonName theButtonName) {
        if (theButtonName.equals(LayoutController.ButtonName.LEFT_ONE)) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE,
                    LayoutController.ButtonImage.HAMBURGER);
        }

        if (theButtonName.equals(LayoutController.ButtonName.RIGHT_ONE)) {
            // The app-menu icon appears only when at least one app is a favourite; with zero
            // favourites the button shows NONE.
            if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                        LayoutController.ButtonImage.APPMENU);
            } else {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                        LayoutController.ButtonImage.NONE);
            }
        }
    }

    private void leftButtonOneTap() {
        mActivity.mLayoutController.toggleSideView();
    }

    private void leftButtonTwoTap() {

    }

    private void rightButtonOneTap() {
        // The toggle must happen first, because appMenuIsDisplayed is read afterwards to choose
        // the icon for the new state.
        mActivity.mLayoutController.toggleTopView();

        if (mActivity.mLayoutController.appMenuIsDisplayed()) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                    LayoutController.ButtonImage.APPMENU_HIGHLIGHT);

        } else {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                    LayoutController.ButtonImage.APPMENU);
        }
    }

    private void rightButtonTwoTap() {
    }

    public NotificationsViewController(NotificationsActivity theActivity, ViewGroup theView) {
        mActivity = theActivity;

        mMainView = (LinearLayout) theView;
        mListView = (ExpandableListView) theView.findViewById(R.id.activity_list);
        mDisplayGroups = null;
        mAppNames = null;

        // Must come after mListView is assigned, since the first reload creates the adapter only
        // when a list view is present.
        bindToNotificationsList(AWContainerApp.mNotificationsData);

        mActivity.clearTrayNotifications();

        // One callback instance is shared by every group and child row.
        mOnTouchCallback = new OnTouchCallback() {
            @Override
            public void onMainTap(Long theSeqId) {
                NotificationDataModel model = AWContainerApp.mNotificationsData.get(theSeqId);
                // Notifications without a target do nothing on tap: they are neither marked read
                // nor launched.
                if (model.target != null) {
                    AWContainerApp.mNotificationsController.markAsRead(theSeqId.toString());
                    AWContainerApp.mLauncher.launchApp(mActivity, model.target, model.toBundle(), null);
                }
            }

            @Override
            public void onDeleteTap(Long theSeqId) {
                AWContainerApp.mNotificationsController.deleteEvent(theSeqId, true);
            }

            @Override
            public void onMainGroupTap(String theAppName) {
                // A name no longer in mAppNames gives -1, and the tap is ignored.
                int groupPos = mAppNames.indexOf(theAppName);
                if (groupPos >= 0) {
                    if (mListView.isGroupExpanded(groupPos)) {
                        mListView.collapseGroup(groupPos);
                    } else {
                        mListView.expandGroup(groupPos);
                    }
                }
            }

            @Override
            public void onDeleteGroupTap(String theAppName) {
                AWContainerApp.mNotificationsController.deleteEventsForApp(theAppName, true);
            }

        };
    }

    /**
     * Created anew on every configure call and never stored as a view tag. Its isRevealed flag is
     * the per-row state captured by the swipe callback closures.
     */
    private static class ItemViewHolder {
        SwipeListItemLayout touchableView;
        TextView displayTitleTextView;
        TextView subtitleTextView;
        TextView timeTextView;
        boolean isRevealed = false;
    }

    /**
     * Summary shown on a group row, built up one notification at a time through addItem.
     */
    private static class ListHeaderItem {
        public String appName = null;
        public String title = null;
        public long created = -1;
        boolean isEvent = false;
        String eventType;

        ListHeaderItem() {
        }

        /**
         * appName, isEvent and eventType come from the first item only, with appName taken from
         * the item's target. title is the first non-null title seen, and created keeps the
         * smallest value. Example: items created at 500, 300 and 800 give 500, then 300, then
         * still 300.
         */
        void addItem(NotificationDataModel theItem){
            if (appName == null) {
                appName = theItem.target;
                isEvent = false;
                if (theItem.event != null) {
                    // isEvent is true only when the first item's event is non-null and not equal
                    // to the empty string.
                    isEvent = !theItem.event.equals("");
                }
                eventType = theItem.event;
            }
            if (title == null) {
                title = theItem.title;
            }
            if (created < 0) {
                created = theItem.created;
            } else {
                if (theItem.created < created) {
                    created = theItem.created;
                }
            }
        }
    }

    /**
     * One app's group: items gives the child order by position, and header gives the group row's
     * text.
     */
    private class DisplayGroup {
        public ListHeaderItem header = new ListHeaderItem();
        public ArrayList<NotificationsListDataModel.ItemKey> items = new ArrayList<>();
        boolean childrenShown = false;

        DisplayGroup() {
        }

        /**
         * A null list leaves an empty group with a default header. Otherwise every key is looked
         * up and fed to the header in list order. items then refers to the given list itself, so
         * removeItem changes that list.
         */
        void setItemList(ArrayList<NotificationsListDataModel.ItemKey> theKeys) {
            if (theKeys != null) {
                for (NotificationsListDataModel.ItemKey key : theKeys) {
                    NotificationDataModel n = mNotificationsList.get(key);
                    header.addItem(n);
                }
                items = theKeys;
            }
        }

        public void removeItem(NotificationsListDataModel.ItemKey theKey) {
            // Matches by ItemKey.equals. The header is not recomputed, so the count updates but
            // the title and date stay as built.
            items.remove(theKey);
        }
    }

    /**
     * Every call maps a group position to mAppNames.get(position) and then to that name's
     * DisplayGroup, so both structures must be changed together before notifyDataSetChanged.
     */
    class NotificationsListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // Reports zero groups until the first reload has built the name list.
            return (mAppNames != null) ? mAppNames.size() : 0;
        }

        @Override
        public int getChildrenCount(int theGroupPosition) {
            String appName = mAppNames.get(theGroupPosition);
            DisplayGroup g = mDisplayGroups.get(appName);
            return g.items.size();
        }

        @Override
        public Object getGroup(int theGroupPosition) {
            String appName = mAppNames.get(theGroupPosition);
            return mDisplayGroups.get(appName);
        }

        @Override
        public Object getChild(int theGroupPosition, int theChildPosition) {
            String appName = mAppNames.get(theGroupPosition);
            DisplayGroup g = mDisplayGroups.get(appName);
            NotificationsListDataModel.ItemKey key;
            NotificationDataModel n = null;
            if (g != null) {
                key = g.items.get(theChildPosition);
                if (key != null) {
                    n = mNotificationsList.get(key);
                }
            }
            if (n == null) {
                // A missing notification is logged and returned as null; getChildView then leaves
                // the row unconfigured.
                DebugLog.d(TAG, "Null notification item; "+mNotificationsList.size()+" items in list.");
            }

            return n;
        }

        @Override
        public long getGroupId(int theGroupPosition) {
            String appName = mAppNames.get(theGroupPosition);
            // Uses String.hashCode, so the same app name keeps the same id across reloads, which
            // is what hasStableIds promises.
            return appName.hashCode();
        }

        @Override
        public long getChildId(int theGroupPosition, int theChildPosition) {
            String appName = mAppNames.get(theGroupPosition);
            DisplayGroup g = mDisplayGroups.get(appName);
            NotificationsListDataModel.ItemKey key = g.items.get(theChildPosition);
            // The child id is the key's own key value, so a notification keeps its id when its
            // position changes.
            return key.key;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int theGroupPosition, boolean theIsExpanded,
                                 View theConvertView, ViewGroup theParent) {

            DisplayGroup g = (DisplayGroup) getGroup(theGroupPosition);

            // A recycled row is fully reconfigured, and its click and swipe listeners are
            // replaced.
            View v = theConvertView;
            if (v == null) {
                v = mActivity.getLayoutInflater().inflate(R.layout.notification_group, theParent, false);
            }
            configureGroupView(g, (ViewGroup) v, mOnTouchCallback);

            return v;
        }

        private void configureGroupView(DisplayGroup theGroup, final ViewGroup theView, final OnTouchCallback theCallback) {

            ItemViewHolder holder = new ItemViewHolder();

            // The tag is the app name from the header, which is the first item's target.
            final String appName = theGroup.header.appName;
            theView.setTag(appName);

            TextView tv;

            tv = (TextView) theView.findViewById(R.id.activity_app_name);
            // Falls back to the raw app name when no app data exists.
            AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
            if (appData != null) {
                tv.setText(appData.displayName);
            } else {
                tv.setText(appName);
            }

            tv = (TextView) theView.findViewById(R.id.activity_date);
            long now = System.currentTimeMillis();
            // The resolution of MINUTE_IN_MILLIS (60,000 ms) means times are shown to the minute at
            // finest.
            tv.setText(DateUtils.getRelativeTimeSpanString(theGroup.header.created,
                    now,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString());

            tv = (TextView) theView.findViewById(R.id.activity_title);
            tv.setText(theGroup.header.title);

            tv = (TextView) theView.findViewById(R.id.activity_count);
            tv.setVisibility(View.VISIBLE);
            String countStr = Integer.toString(theGroup.items.size());
            Resources r = mActivity.getResources();

            final float textHeight;
            // Sizes 0–98 use the base height and 99–998 the three-digit height; 999 or more shows
            // the activity_count_lots string. Example: 120 items show "120" at the three-digit
            // height, and 1500 show the lots string.
            if (theGroup.items.size() < 99) {
                textHeight = r.getDimension(R.dimen.text_height_activity_count);
            } else if (theGroup.items.size() < 999) {
                textHeight = r.getDimension(R.dimen.text_height_activity_count_3d);
            } else {
                countStr = r.getString(R.string.activity_count_lots);
                textHeight = r.getDimension(R.dimen.text_height_activity_count_4d);
            }

            tv.setText(countStr);
            // getDimension already returns pixels, so the size is applied in pixel units.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);

            View actionView = theView.findViewById(R.id.activity_action);

            final SwipeListItemLayout swipeView = (SwipeListItemLayout) theView.findViewById(R.id.lib_item_base);
            holder.touchableView = swipeView;
            holder.displayTitleTextView = (TextView) theView.findViewById(R.id.activity_app_name);
            holder.subtitleTextView = (TextView) theView.findViewById(R.id.activity_title);
            holder.timeTextView = (TextView) theView.findViewById(R.id.activity_date);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the row's offset without animation before the group delete is
                    // requested.
                    closeInstant(swipeView);
                    mOnTouchCallback.onDeleteGroupTap(appName);
                }
            });

            // A null sequence id and a non-null app name make taps on this row expand or collapse
            // the group.
            addTouchGesture(swipeView, actionView, holder, theCallback, null, appName);

        }

        @Override
        public View getChildView(int theGroupPosition, final int theChildPosition, boolean theIsLastChild,
                                 View theConvertView, ViewGroup theParent) {

            NotificationDataModel n = (NotificationDataModel)getChild(theGroupPosition, theChildPosition);

            View v = theConvertView;
            if (v == null) {
                v = mActivity.getLayoutInflater().inflate(R.layout.notification_child, theParent, false);
            }
            if (n != null) {
                configureChildView(n, (ViewGroup) v, mOnTouchCallback);
            }
            return v;
        }

        void configureChildView(final NotificationDataModel theNotification, final ViewGroup theView, final OnTouchCallback theCallback) {

            ItemViewHolder holder = new ItemViewHolder();

            final Long seqId = theNotification.seqNo;
            // The tag is the sequence number as a string.
            theView.setTag(Long.toString(seqId));

            TextView tv;

            tv = (TextView) theView.findViewById(R.id.activity_date);
            long now = System.currentTimeMillis();
            tv.setText(DateUtils.getRelativeTimeSpanString(theNotification.created,
                    now,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString());

            tv = (TextView) theView.findViewById(R.id.activity_title);
            tv.setText(theNotification.title);

            tv = (TextView) theView.findViewById(R.id.activity_summary);
            tv.setText(theNotification.body);

            final SwipeListItemLayout swipeView = (SwipeListItemLayout) theView.findViewById(R.id.lib_item_base);
            holder.touchableView = swipeView;
            holder.displayTitleTextView = (TextView) theView.findViewById(R.id.activity_title);
            holder.subtitleTextView = (TextView) theView.findViewById(R.id.activity_summary);
            holder.timeTextView = (TextView) theView.findViewById(R.id.activity_date);

            View actionView = theView.findViewById(R.id.activity_action);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the row's offset without animation before the delete is requested.
                    closeInstant(swipeView);
                    mOnTouchCallback.onDeleteTap(theNotification.seqNo);
                }
            });

            // A non-null sequence id and a null app name make taps on this row open the
            // notification.
            addTouchGesture(swipeView, actionView, holder, theCallback, theNotification.seqNo, null);

        }

        @Override
        public boolean isChildSelectable(int theGroupPosition, int theChildPosition) {
            // Children are not selectable; taps reach the callback through the swipe layout
            // instead.
            return false;
        }

    }


    private void bindToNotificationsList(NotificationsListDataModel theList) {
        mNotificationsList = theList;
        syncReloadNotifications();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this needs a thread with a Looper,
     * such as the main thread. It retries every 100 ms with no limit until the list is loaded.
     */
    private void syncReloadNotifications() {
        if (AWContainerApp.mNotificationsController.isListLoaded()) {
            reloadNotifications();
        } else {
            // Try again in a bit.
            Handler h = new Handler();
            h.postDelayed(() -> syncReloadNotifications(), 100);
        }
    }

    @Override
    public void bindToView(ViewGroup theView) {
        // Swaps in a new list view and attaches the existing adapter; if there is none yet, the
        // next reload creates it.
        mListView = (ExpandableListView) theView;
        if (mListAdapter != null) {
            mListView.setAdapter(mListAdapter);
        }
    }

    // Listener for manipulating list views with swipe gesture
    public interface OnTouchCallback {
        void onMainTap(Long theSeqId);
        void onDeleteTap(Long theSeqId);
        void onMainGroupTap(String theAppName);
        void onDeleteGroupTap(String theAppName);
    }

    /**
     * Exactly one of theSeqId or theAppName is non-null in both call sites, which decides whether
     * a tap opens a notification or toggles a group. A ClassCastException raised while setting the
     * callback is logged rather than thrown.
     */
    private void addTouchGesture(final SwipeListItemLayout theView,
                                 final View theRevealControl,
                                 final ItemViewHolder theHolder,
                                 final OnTouchCallback theCallback,
                                 final Long theSeqId,
                                 final String theAppName)
    {
        try {
            theView.setSwipeCallback(new SwipeListItemLayout.SwipeCallback() {
                @Override
                public void onSwipe(MotionEvent theEvent, SwipeListItemLayout.Direction theDirection) {
                    // Only a LEFT swipe counts as revealed; any other direction hides the control.
                    theHolder.isRevealed = (theDirection == SwipeListItemLayout.Direction.LEFT);
                    toggleRevealForView(theView, theRevealControl, theDirection);
                }

                @Override
                public void onTap(MotionEvent theEvent) {
                    // A tap while the delete control is shown only closes the row, without opening
                    // or toggling anything.
                    if (! theHolder.isRevealed) {
                        // button not shown
                        if (theSeqId != null) {
                            theCallback.onMainTap(theSeqId);
                        }
                        if (theAppName != null) {
                            theCallback.onMainGroupTap(theAppName);
                        }
                    }

                    theHolder.isRevealed = false;
                    // Every tap ends with the row closed, whether or not it triggered an action.
                    toggleRevealForView(theView, theRevealControl, SwipeListItemLayout.Direction.RIGHT);
                }

                @Override
                public void onCancel() {
                    theHolder.isRevealed = false;
                    toggleRevealForView(theView, theRevealControl, SwipeListItemLayout.Direction.RIGHT);
                }
            });
        } catch (ClassCastException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Animates the row's left margin over 250 ms from its current value to minus the reveal
     * control's width for LEFT, or to 0 otherwise. Example: with a 120 px control and a margin of
     * 0, the margin runs from 0 to -120. A control not yet laid out has width 0, so nothing is
     * revealed.
     */
    private void toggleRevealForView(final ViewGroup theView,
                                     final View theRevealControl,
                                     final SwipeListItemLayout.Direction theDirection) {
        final int width = theRevealControl.getWidth();
        final float destX = (theDirection == SwipeListItemLayout.Direction.LEFT) ? -width : 0;

        // The cast requires the row to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) theView.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(p.leftMargin, (int) destX);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) theView.getLayoutParams();
                int x0 = layoutParams.leftMargin;
                int lastWidth = layoutParams.width;
                // The right margin becomes layout width minus the previous frame's left margin.
                // Example: with width 400 and a previous margin of -60, the right margin is 460.
                layoutParams.setMargins((int) valueAnimator.getAnimatedValue(),
                        layoutParams.topMargin,
                        lastWidth - x0,
                        layoutParams.bottomMargin);
                theView.requestLayout();
            }
        });

        animator.setDuration(250);
        animator.start();
    }

    /**
     * Snaps the left margin to 0 and sets the right margin to the layout width, with no animation.
     */
    private void closeInstant(final ViewGroup theView) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) theView.getLayoutParams();
        int lastWidth = layoutParams.width;
        layoutParams.setMargins(0,
                layoutParams.topMargin,
                lastWidth,
                layoutParams.bottomMargin);
        theView.requestLayout();
    }

    /**
     * Unknown names are a no-op. Otherwise the name is removed from both structures, keeping them
     * in step for the adapter.
     */
    public void removeGroup(String theAppName) {
        if (mDisplayGroups.containsKey(theAppName)) {
            mDisplayGroups.remove(theAppName);
            mAppNames.remove(theAppName);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Searches each group for the first key equal to theKey and stops there. Both breaks are
     * required: removing from g.items, or removing the group from mDisplayGroups, while the loops
     * go on would make the next iteration throw ConcurrentModificationException. An emptied group
     * is removed entirely.
     */
    public void removeEvent(Long theKey) {
        boolean notificationFound = false;
        DisplayGroup g;
        for (String appName : mDisplayGroups.keySet()) {
            g = mDisplayGroups.get(appName);
            for (NotificationsListDataModel.ItemKey itemKey : g.items) {
                if (itemKey.key.equals(theKey)) {
                    notificationFound = true;
                    g.removeItem(itemKey);
                    if (g.items.size() == 0) {
                        removeGroup(g.header.appName);
                    }
                    break;
                }
            }
            if (notificationFound) {
                break;
            }
        }
        if (notificationFound) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void addEvent(NotificationDataModel theNotification) {

        // The target is the group key, matching how groups are keyed in reloadNotifications.
        String appName = theNotification.target;

        // Rebuilds the whole group from the keys currently in the shared list, so the new
        // notification appears only if that list already holds it. No runnable check is made here.
        addDisplayGroup(appName);
        // A new app is added at the end, not in sorted position, and only when it got a group.
        if (!mAppNames.contains(appName) && mDisplayGroups.containsKey(appName)) {
            mAppNames.add(appName);
        }

        mListAdapter.notifyDataSetChanged();
    }
}
