/*
 * Builds an activity's screen from one layout resource and fills four of its containers (a drawer
 * sidebar, a sliding top switcher, a header bar and the page content) by inflating separate
 * layouts into them. The load methods must run after construction. loadHeaderLayout must come
 * before any button, theme or mask call, because those read the header's child views, and
 * loadSideLayout sets the drawer reference that the side view methods check. The top switcher
 * slides in and out with translate animations while the content container is shifted by margins,
 * and mTopViewShown records the last requested state. Header taps and switcher open/close events
 * go to the public handler fields when set, and side menu commands are rebuilt from a JSON array
 * of title/action pairs.
 */
package com.weldero.mobile.android.viewControllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.helpers.CustomiseSideMenu;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.views.StylableTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class controls the 3 part layout on a page
 * </p>
 */
public class LayoutController {

    private static final String TAG = "LayoutController";
    public static final String kBlack = "black";
    /**
     * Duration in milliseconds shared by the switcher slide and the content container shift, so
     * both move together.
     */
    private final int mTransitionTime = 180;
    private View mSideView = null;
    /**
     * Only read in this class, to offset the switcher and content horizontally by the sidebar
     * width when true, and to stop toggleTopView from opening the switcher.
     */
    private boolean mSideViewShown = false;
    /**
     * Sidebar width in pixels, rounded from the dimension resource; used as the horizontal origin
     * when the side view flag is set.
     */
    private final int mSideViewWidth;

    private View mTopView = null;
    /**
     * Set as soon as a show or hide is requested, before the slide animation finishes, so a quick
     * second toggle already sees the new state.
     */
    private boolean mTopViewShown = false;
    private View mHeaderView = null;
    /**
     * Header gradient start and end colours, copied from the app config each time setHeaderTheme
     * runs.
     */
    public int mStartColor = 0;
    public int mEndColor = 0;
    /**
     * Chooses the dark or white icon variants and the text colour for header buttons; stays BLACK
     * until a header layout has been loaded.
     */
    private ForegroundColor mForegroundColor = ForegroundColor.BLACK;
    private View mPageView = null;
    private ImageButton mLeftButtonOne = null;
    private ImageButton mLeftButtonTwo = null;
    private ImageButton mRightButtonOne = null;
    private ImageButton mRightButtonTwo = null;
    private StylableTextView mLeftTextButton = null;
    private StylableTextView mRightTextButton = null;
    private DrawerLayout mDrawerLayout = null;
    /**
     * Receives header button taps; while null, taps are dropped.
     */
    public ButtonTapHandler mButtonTapHandler = null;
    /**
     * Notified at the end of every showTopView and hideTopView call, even when the switcher was
     * already in the requested state.
     */
    public SwitcherToggle mSwitcherToggleCallback = null;

    private final Activity mActivity;
    private ViewGroup mSideViewContainer;
    private ViewGroup mTopViewContainer;
    private ViewGroup mHeaderViewContainer;
    private ViewGroup mContentContainer;
    private ViewGroup mPageViewContainer;
    /**
     * Switcher height plus two pixels. The content is pushed down by this amount and the switcher
     * slides over the same distance.
     */
    private final int mTopViewHeight;

    /**
     * Calls setContentView first so that the later findViewById lookups search the new layout; an
     * id missing from that layout leaves its container field null.
     */
    public LayoutController(Activity theActivity, int theLayoutResId) {
        mActivity = theActivity;

        // Set basic layout.
        mActivity.setContentView(theLayoutResId);

        // Retrieve layout elements
        mSideViewContainer = (ViewGroup) mActivity.findViewById(R.id.main_sidebar);
        mTopViewContainer = (ViewGroup) mActivity.findViewById(R.id.main_app_switcher);
        mHeaderViewContainer = (ViewGroup) mActivity.findViewById(R.id.main_top_bar);
        mContentContainer = (ViewGroup) mActivity.findViewById(R.id.main_view_container);
        mPageViewContainer = (ViewGroup) mActivity.findViewById(R.id.main_content_area);

        // For example, a dimension of 96.4 px gives round(98.4) = 98.
        mTopViewHeight = Math.round(mActivity.getResources().getDimension(R.dimen.app_switcher_height) + 2);
        mSideViewWidth = Math.round(mActivity.getResources().getDimension(R.dimen.sidebar_width));

    }

    /**
     * With the welcome prefix enabled, every "$" in the activity_title string is replaced by the
     * user's name and the whole result is cut to 19 characters. With it disabled, the bare name is
     * shown at full length. A null view is skipped.
     */
    private void setWelcomeText(AppConfig config, TextView welcomeTextView) {
        if (welcomeTextView != null) {
            String name = AWContainerApp.mUserData.getBestFamiliarName();
            if (config.getSideMenuWelcomePrefix()) {
                String welcomeMessage = mActivity.getResources().getString(R.string.activity_title);
                name = welcomeMessage.replace("$", name);
                // The limit applies to the full message, prefix included. A 23-character result
                // such as "Welcome Alexandra Smith" becomes "Welcome Alexandra S".
                final int maxSize = 19;
                if (name.length() > maxSize) {
                    name = name.substring(0, maxSize);
                }
            }
            welcomeTextView.setText(name);
        }
    }

    /** Load sidebar layout. */
    public View loadSideLayout(int theSideLayoutId) {

        // The inflated layout is attached to the container and its first child is taken as the
        // side view, so the container is expected to hold no earlier child.
        mActivity.getLayoutInflater().inflate(theSideLayoutId, mSideViewContainer, true);
        mSideView = mSideViewContainer.getChildAt(0);
        // On the first call mDrawerLayout is still null, so this closes nothing. On later calls it
        // closes the drawer.
        hideSideView();

        TextView titleBar = (TextView) mSideViewContainer.findViewById(R.id.side_nav_header);
        setWelcomeText(AWContainerApp.appConfig, titleBar);

        // The activity layout must contain drawer_layout; otherwise the listener registration on
        // the next line fails.
        mDrawerLayout = getDrawerView();

        // Hide the app switcher and the keyboard when the drawer opens
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) { }

            // Closing the switcher here goes through hideTopView, so the SwitcherToggle callback
            // also hears onSwitcherDidClose.
            @Override public void onDrawerOpened(View drawerView) {
                if (mTopViewShown) {
                    hideTopView(null);
                }
                // Has an effect only once a content layout has been loaded, because the keyboard
                // is dismissed through the page view's window token.
                dismissKeyboard();
            }

            @Override public void onDrawerClosed(View drawerView) { }

            @Override public void onDrawerStateChanged(int newState) { }
        });

        // Styling runs after the welcome text has been set, so it applies to the final header
        // text.
        CustomiseSideMenu.setSideMenuVisual(AWContainerApp.appConfig, getSideViewContainer());

        return mSideView;
    }

    /**
     * Does nothing until loadContentLayout has set mPageView, or when the input service is
     * unavailable.
     */
    private void dismissKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(
            Context.INPUT_METHOD_SERVICE);

        if (inputManager != null && mPageView != null) {
            inputManager.hideSoftInputFromWindow(mPageView.getWindowToken(), 0);
        }
    }

    /**
     * Locking it closed also stops the user from swiping the drawer open. The drawer is looked up
     * on each call, so this works even before loadSideLayout has cached it.
     */
    public void enableDrawerView(boolean isEnabled) {
        final int lockMode = isEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED :
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED;

        getDrawerView().setDrawerLockMode(lockMode);
    }

    public DrawerLayout getDrawerView() {
        return (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
    }

    public View getSideViewContainer() {
        return mSideViewContainer;
    }

    public View getSideView() {
        return mSideView;
    }

    /** Load layout for top part of page */
    public View loadTopLayout(int theTopLayoutId) {

        // The switcher starts hidden. Because mTopViewShown is false, hideTopView takes its
        // non-animated branch and still fires onSwitcherDidClose.
        mActivity.getLayoutInflater().inflate(theTopLayoutId, mTopViewContainer, true);
        mTopView = mTopViewContainer.getChildAt(0);

        hideTopView(null);
        return mTopView;

    }

    public View getTopView() {
        return mTopView;
    }

    /** Load layout for middle part of page */
    public View loadContentLayout(int theContentLayoutId) {

        // mPageView is later used by dismissKeyboard for its window token.
        mActivity.getLayoutInflater().inflate(theContentLayoutId, mPageViewContainer, true);
        mPageView = mPageViewContainer.getChildAt(0);
        return mPageView;

    }

    public View getContentView() {
        return mPageView;
    }

    /** Load layout for header (title bar) of page */
    public View loadHeaderLayout(int theHeaderLayoutId) {
        // The header view is found by the settings_header id inside the inflated layout, and the
        // theme is applied before the buttons are fetched. All six button ids must be present,
        // since click listeners are set on them without null checks.
        mActivity.getLayoutInflater().inflate(theHeaderLayoutId, mHeaderViewContainer, true);
        mHeaderView = mHeaderViewContainer.findViewById(R.id.settings_header);
        setHeaderTheme();
        mLeftButtonOne = (ImageButton) mHeaderView.findViewById(R.id.leftButtonOne);
        mLeftButtonTwo = (ImageButton) mHeaderView.findViewById(R.id.leftButtonTwo);
        mRightButtonOne = (ImageButton) mHeaderView.findViewById(R.id.rightButtonOne);
        mRightButtonTwo = (ImageButton) mHeaderView.findViewById(R.id.rightButtonTwo);

        mLeftTextButton = (StylableTextView)mHeaderView.findViewById(R.id.leftTextButton);
        mRightTextButton = (StylableTextView)mHeaderView.findViewById(R.id.rightTextButton);

        // Each text button shares the tap handler of the first image button on its side, so a text
        // button tap reports as LEFT_ONE or RIGHT_ONE.
        mLeftButtonOne.setOnClickListener(leftButtonTapView -> leftButtonOneTapHandler());
        mLeftTextButton.setOnClickListener(leftButtonTapView -> leftButtonOneTapHandler());
        mLeftButtonTwo.setOnClickListener(leftButtonTapView -> leftButtonTwoTapHandler());
        mRightButtonOne.setOnClickListener(rightButtonTapView -> rightButtonOneTapHandler());
        mRightTextButton.setOnClickListener(rightButtonTapView -> rightButtonOneTapHandler());
        mRightButtonTwo.setOnClickListener(rightButtonTapView -> rightButtonTwoTapHandler());

        return mHeaderView;
    }

    /**
     * Throws if the header layout lacks the header_border view.
     */
    private void setHeaderBorderVisibility(AppConfig config, View headerView) {
        View shadow = headerView.findViewById(R.id.header_border);
        shadow.setVisibility(config.getShowHeaderBorder() ? View.VISIBLE : View.GONE);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Changes the margins only when the view's params are MarginLayoutParams; with any other
     * params the call silently does nothing.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * A no-op until loadSideLayout has stored the drawer.
     */
    private void showSideView() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Chooses open or close from the drawer's own state rather than from mSideViewShown.
     */
    public void toggleSideView() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                hideSideView();
            } else {
                showSideView();
            }
        }
    }

    /**
     * Safe to call before loadSideLayout, because a null drawer is skipped.
     */
    public void hideSideView() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Unlike the other side view methods, this reads the drawer without a null check, so
     * loadSideLayout must have run first.
     */
    public boolean isSideMenuOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Opens the switcher only while the side view flag is clear, and closes it whenever it is
     * shown.
     */
    public void toggleTopView() {
        if (appMenuIsDisplayed()) {
            hideTopView(null);
        } else {
            if (!mSideViewShown) {
                showTopView(null);
            }
        }
    }

    public boolean appMenuIsDisplayed() {
        return mTopViewShown;
    }

    /**
     * When already shown, this skips all movement but still sets the flag and notifies the
     * SwitcherToggle. For example, with a height of 98 and the side view hidden, the content moves
     * to origin (0, 98), the switcher's left margin becomes 0, and the switcher slides from y =
     * -98 to 0.
     */
    private void showTopView(final LayoutTransitionCallback callback) {
        if (!mTopViewShown) {
            // Create coords of the top left corner of the content view
            final Point newOrigin = new Point();
            newOrigin.x = mSideViewShown ? mSideViewWidth : 0;
            newOrigin.y = mTopViewHeight;

            // Move the content view down
            moveContentContainer(newOrigin);

            // Move the top view container to the left if necessary, and leave it top at 0
            setMargins(mTopViewContainer, newOrigin.x, 0, 0, 0);
            // Slide the top view down into view
            TranslateAnimation upperTransition = new TranslateAnimation(
                0, 0, -mTopViewHeight, 0
            );

            // Show it
            mTopViewContainer.setVisibility(View.VISIBLE);
            // Both views become visible before the animation starts, so the slide is seen entering
            // from above.
            if (mTopView != null)
                mTopView.setVisibility(View.VISIBLE);
            // Set up upper transition.
            upperTransition.setDuration(mTransitionTime);
            // The transition callback fires only when the slide animation ends, not when it
            // starts.
            final Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (callback != null)
                        callback.onTransitionComplete();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
            upperTransition.setAnimationListener(listener);

            // Go.
            mTopViewContainer.startAnimation(upperTransition);

        }
        // Set outside the if, so a repeated show still leaves the flag true and repeats the
        // notification.
        mTopViewShown = true;

        if (mSwitcherToggleCallback != null)
            mSwitcherToggleCallback.onSwitcherDidOpen();

    }

    /**
     * Only the animated branch calls the transition callback. When the switcher is already hidden,
     * the views are simply set GONE and the callback is never invoked, although onSwitcherDidClose
     * still fires.
     */
    public void hideTopView(final LayoutTransitionCallback callback) {
        if (mTopViewShown) {
            final Point newOrigin = new Point();
            newOrigin.x = mSideViewShown ? mSideViewWidth : 0;
            newOrigin.y = 0;

            moveContentContainer(newOrigin);
            // Slide the top view out of sight
            // Set up upper transition.
            TranslateAnimation upperTransition = new TranslateAnimation(
                0, 0, 0, -mTopViewHeight
            );
            upperTransition.setDuration(mTransitionTime);
            // Add a listener.
            upperTransition.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Applied only once the slide ends: the top margin moves to minus the height
                    // and the left margin matches the content origin. showTopView sets the top
                    // margin back to 0 before its next slide.
                    setMargins(mTopViewContainer, newOrigin.x, -mTopViewHeight, 0, 0);
                    mTopViewContainer.setVisibility(View.GONE);
                    if (mTopView != null)
                        mTopView.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onTransitionComplete();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Go.
            mTopViewContainer.startAnimation(upperTransition);
        } else {
            mTopViewContainer.setVisibility(View.GONE);
            if (mTopView != null)
                mTopView.setVisibility(View.GONE);
        }
        // Cleared immediately, not at the end of the animation.
        mTopViewShown = false;

        if (mSwitcherToggleCallback != null)
            mSwitcherToggleCallback.onSwitcherDidClose();
    }

    /**
     * Any header foreground value other than exactly "black" selects WHITE. The header background
     * must be a GradientDrawable, because it is cast and recoloured in place with the config's
     * start and end colours.
     */
    private void setHeaderTheme() {
        mForegroundColor = ForegroundColor.WHITE;
        if (AWContainerApp.appConfig.getHeaderFG().equals(kBlack))
            mForegroundColor = ForegroundColor.BLACK;
        mStartColor = AWContainerApp.appConfig.getHeaderStart();
        mEndColor = AWContainerApp.appConfig.getHeaderEnd();
        int[] gradientColors = new int[]{mStartColor, mEndColor};
        // This cast fails with a ClassCastException if the header layout gives the view any other
        // kind of background.
        GradientDrawable drawable = (GradientDrawable) mHeaderView.getBackground();
        drawable.setColors(gradientColors);

        TextView pageTitle = (TextView) getHeaderView().findViewById(R.id.page_title);
        if (pageTitle != null) {
            if (mForegroundColor.equals(ForegroundColor.WHITE))
                pageTitle.setTextColor(Color.WHITE);
            else
                pageTitle.setTextColor(Color.BLACK);
        }
        setHeaderBorderVisibility(AWContainerApp.appConfig, getHeaderView());
    }

    /**
     * Moves the content with margins and then animates from the old spot. For example, going from
     * (0, 0) to (0, 98) sets margins (0, 98, 0, -98) and animates from a y offset of -98 to 0, so
     * the view appears to slide down from where it was. The params are cast to
     * FrameLayout.LayoutParams, so the content container's parent must be a FrameLayout.
     */
    private void moveContentContainer(final Point newOrigin) {
        // Reset content view margins
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContentContainer
            .getLayoutParams();
        Point lastOrigin = new Point();
        lastOrigin.x = layoutParams.leftMargin;
        lastOrigin.y = layoutParams.topMargin;
        // The negative right and bottom margins balance the positive left and top ones, so the
        // container is shifted rather than squeezed.
        layoutParams.setMargins(newOrigin.x, newOrigin.y, -newOrigin.x, -newOrigin.y);
        mContentContainer.setLayoutParams(layoutParams);

        // Transition to new location.
        TranslateAnimation transition = new TranslateAnimation(
            lastOrigin.x - newOrigin.x,
            0,
            lastOrigin.y - newOrigin.y,
            0
        );

        // The animation starts at the old position and ends at 0, where the new margins already
        // place the view.
        transition.setDuration(mTransitionTime);
        mContentContainer.startAnimation(transition);

    }

    /**
     * The activity must be an AppViewActivity. Metadata is looked up by app name in the apps map
     * when the type is "app" and in the components map otherwise; the heading keeps its old text
     * when no entry matches.
     */
    public void showAppControls() {
        AppViewActivity app = ((AppViewActivity) mActivity);
        ViewGroup container = (ViewGroup) mSideViewContainer.findViewById(R.id.side_nav_app_group);

        clearAppNavigation();
        container.setVisibility(View.VISIBLE);

        // Set name of heading item
        TextView heading = (TextView) mSideViewContainer.findViewById(R.id.side_nav_app_subhead);
        String name = app.getAppName();

        AppDataModel meta = ("app".equals(app.getType()) ?
            AWContainerApp.mAppsListData : AWContainerApp.mComponentsListData).get(name);
        if (meta != null) {
            heading.setText(meta.displayName);
        }

        // Add click handler for "notifications" command
        View notifications = mSideViewContainer.findViewById(R.id.side_nav_notifications);
        // Closes the drawer before showing the notification list.
        notifications.setOnClickListener(v -> {
            hideSideView();
            app.showNotificationList();
        });
    }

    /**
     * Throws if the side layout lacks side_nav_app_commands, since the lookup result is used
     * without a null check.
     */
    public void clearAppNavigation() {
        ViewGroup commandBuilder = (ViewGroup) mSideViewContainer.findViewById(R.id
            .side_nav_app_commands);
        commandBuilder.removeAllViews();

    }

    /**
     * A null array leaves the current commands untouched. Each item must have "title" and "action"
     * strings. A missing key throws JSONException, which is only logged; tiles added before that
     * item stay and later items are skipped.
     */
    public void buildAppNavigation(JSONArray appMenuItems) {
        if (appMenuItems == null)
            return;

        try {
            ViewGroup commandBuilder = (ViewGroup) mSideViewContainer.findViewById(R.id
                .side_nav_app_commands);
            commandBuilder.removeAllViews();

            for (int i = 0; i < appMenuItems.length(); i++) {
                JSONObject currentObject = appMenuItems.getJSONObject(i);
                // Passing false for attachToRoot returns the tile itself, which is added
                // explicitly after styling.
                TextView newTile = (TextView) mActivity.getLayoutInflater().inflate(R.layout
                    .nav_command_tile, commandBuilder, false);
                newTile.setText(currentObject.getString("title"));
                newTile.setTag(currentObject.getString("action"));
                // The action string travels as the view's tag and is read back at tap time.
                newTile.setOnClickListener(v -> doAppMenuCommand((String) v.getTag()));

                CustomiseSideMenu.setItemColors(AWContainerApp.appConfig, newTile);
                commandBuilder.addView(newTile);
            }
        } catch (JSONException th) {
            DebugLog.d(TAG, "Decoding app menu items", th);
        }
    }

    /**
     * The separator is hidden only when close, update and notifications are all not VISIBLE
     * (INVISIBLE counts as hidden) and no command tiles exist. Any one of these shown keeps it
     * visible.
     */
    public void setGroupSeparatorVisibility() {
        final View separator = mActivity.findViewById(R.id.side_group_separator);
        final View close = mActivity.findViewById(R.id.side_nav_app_close);
        final View update = mActivity.findViewById(R.id.side_nav_update);
        final View notifications = mActivity.findViewById(R.id.side_nav_notifications);
        final ViewGroup commandBuilder = (ViewGroup)mSideViewContainer.findViewById(R.id
            .side_nav_app_commands);
        if (close.getVisibility() != View.VISIBLE && update.getVisibility() != View.VISIBLE &&
            notifications.getVisibility() != View.VISIBLE && commandBuilder.getChildCount() <= 0) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the drawer before the activity runs the command.
     */
    private void doAppMenuCommand(final String action) {
        hideSideView();
        ((AppViewActivity) mActivity).doAppMenuCommand(action);
    }

    /**
     * Enum representing colors for purpose of creating images
     */
    public enum ForegroundColor {
        BLACK,
        WHITE
    }

    /**
     * Maps the four header positions to indexes 0 to 3. getButtonName returns LEFT_ONE for an
     * unknown index, for example 7. getIndexByName returns 0 for null, since no constant equals
     * null.
     */
    public enum ButtonName {
        LEFT_ONE(0),
        LEFT_TWO(1),
        RIGHT_ONE(2),
        RIGHT_TWO(3);

        private int index;
        ButtonName(int idx) {
            index = idx;
        }

        public static ButtonName getButtonName(int idx) {
            ButtonName[] values = ButtonName.values();
            for (ButtonName item : values) {
                if (item.index == idx) {
                    return  item;
                }
            }
            return LEFT_ONE;
        }

        public static int getIndexByName(ButtonName name) {
            ButtonName[] values = ButtonName.values();
            for (ButtonName item : values) {
                if (item == name) {
                    return  item.index;
                }
            }
            return 0;
        }
    }

    /**
     * Indexes 0 to 12 follow declaration order. getButtonImage falls back to HAMBURGER for an
     * unknown index such as 13, and getIndexByName returns 0 for null.
     */
    public enum ButtonImage {
        HAMBURGER (0),
        BACK(1),
        SETTINGS(2),
        APPMENU(3),
        CUSTOM(4),
        NONE(5),
        DOTS(6),
        SEARCH(7),
        APPMENU_HIGHLIGHT(8),
        CLOSE(9),
        DISMISS_ALL(10),
        EDIT(11),
        ADD(12)
        ;

        private int index;
        ButtonImage(int idx) {
            index = idx;
        }

        public static ButtonImage getButtonImage(int idx) {
            ButtonImage[] values = ButtonImage.values();
            for (ButtonImage item : values) {
                if (item.index == idx) {
                    return  item;
                }
            }
            return HAMBURGER;
        }

        public static int getIndexByName(ButtonImage name) {
            ButtonImage[] values = ButtonImage.values();
            for (ButtonImage item : values) {
                if (item == name) {
                    return  item.index;
                }
            }
            return 0;
        }
    }

    /** Callbacks for animation */
    public interface LayoutTransitionCallback {
        /**
         * Called after the switcher slide animation ends.
         */
        void onTransitionComplete();
    }

    /**
     * One method for each header position. Text button taps arrive through the slot-one methods of
     * their side.
     */
    public interface ButtonTapHandler {
        void onLeftButtonOneTap();
        void onLeftButtonTwoTap();
        void onRightButtonOneTap();
        void onRightButtonTwoTap();
    }

    /**
     * Requires loadHeaderLayout, because it first hides that side's text button. NONE and CUSTOM
     * both leave the button INVISIBLE: CUSTOM has no case, so imageResource stays -1. For example,
     * RIGHT_TWO with SEARCH under a white foreground shows nav_search_white and hides the right
     * text button.
     */
    public void setButtonAppearance(ButtonName which, ButtonImage image) {

        hideTextButtonForImageButton(which);

        ImageButton currentButton = null;

        switch (which) {
            case LEFT_ONE:
                currentButton = mLeftButtonOne;
                break;
            case LEFT_TWO:
                currentButton = mLeftButtonTwo;
                break;
            case RIGHT_ONE:
                currentButton = mRightButtonOne;
                break;
            case RIGHT_TWO:
                currentButton = mRightButtonTwo;
                break;
        }

        if (currentButton == null)
            return;

        if (image == ButtonImage.NONE) {
            currentButton.setVisibility( View.INVISIBLE );
            return;
        }

        // -1 marks that no drawable was chosen.
        int imageResource = -1;

        switch (image) {
            case APPMENU:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_favourite : R.drawable.nav_favourite_white;
                break;
            case APPMENU_HIGHLIGHT:
                // Uses the same drawable whatever the foreground colour.
                imageResource = R.drawable.favourite_on;
                break;
            case SETTINGS:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.sprocket : R.drawable.sprocket_white;
                break;
            case HAMBURGER:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_hamburger : R.drawable.nav_hamburger_white;
                break;
            case BACK:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_back : R.drawable.nav_back_white;
                break;
            case DOTS:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_dots : R.drawable.nav_dots_white;
                break;
            case SEARCH:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_search : R.drawable.nav_search_white;
                break;
            case CLOSE:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_close : R.drawable.nav_close_white;
                break;
            case DISMISS_ALL:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_dismiss_notifications : R.drawable.nav_dismiss_notifications_white;
                break;
            case EDIT:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.nav_edit : R.drawable.nav_edit_white;
                break;
            case ADD:
                imageResource = (mForegroundColor == ForegroundColor.BLACK) ?
                    R.drawable.toolbar_add : R.drawable.toolbar_add_white;
                break;
        }

        if (imageResource != -1) {
            currentButton.setImageResource(imageResource);
            currentButton.setVisibility( View.VISIBLE );
        } else {
            currentButton.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * LEFT_ONE and LEFT_TWO share the single left text button, and the right positions share the
     * right one. Both image buttons on that side are set GONE, and the text colour follows the
     * header foreground.
     */
    public void setButtonText(ButtonName which, String title) {

        hideImageButtonForTextButton(which);

        StylableTextView currentButton = null;

        switch (which) {
            case LEFT_ONE:
                currentButton = mLeftTextButton;
                break;
            case LEFT_TWO:
                currentButton = mLeftTextButton;
                break;
            case RIGHT_ONE:
                currentButton = mRightTextButton;
                break;
            case RIGHT_TWO:
                currentButton = mRightTextButton;
                break;
        }

        if (currentButton == null)
            return;

        currentButton.setText(title);
        int textColor = (mForegroundColor == ForegroundColor.BLACK
            ? Color.BLACK
            : Color.WHITE);
        currentButton.setTextColor(textColor);
        currentButton.setVisibility(View.VISIBLE);

    }

    /**
     * Uses GONE, so the hidden text button takes no room from the image buttons.
     */
    private void hideTextButtonForImageButton(ButtonName which) {
        if (ButtonName.LEFT_ONE.equals(which) || ButtonName.LEFT_TWO.equals(which))
            mLeftTextButton.setVisibility(View.GONE);
        if (ButtonName.RIGHT_ONE.equals(which) || ButtonName.RIGHT_TWO.equals(which))
            mRightTextButton.setVisibility(View.GONE);
    }

    /**
     * Hides both image buttons on the side, because one text button replaces the pair.
     */
    private void hideImageButtonForTextButton(ButtonName which) {
        if (ButtonName.LEFT_ONE.equals(which) || ButtonName.LEFT_TWO.equals(which)) {
            mLeftButtonOne.setVisibility(View.GONE);
            mLeftButtonTwo.setVisibility(View.GONE);
        }
        if (ButtonName.RIGHT_ONE.equals(which) || ButtonName.RIGHT_TWO.equals(which)) {
            mRightButtonOne.setVisibility(View.GONE);
            mRightButtonTwo.setVisibility(View.GONE);
        }
    }
    
    /* Tap handler methods */
    private void leftButtonOneTapHandler() {
        // Taps are dropped while no handler is set.
        if (mButtonTapHandler != null)
            mButtonTapHandler.onLeftButtonOneTap();
    }
    
    private void leftButtonTwoTapHandler() {
        if (mButtonTapHandler != null)
            mButtonTapHandler.onLeftButtonTwoTap();
    }
    
    private void rightButtonOneTapHandler() {
        if (mButtonTapHandler != null)
            mButtonTapHandler.onRightButtonOneTap();
    }
    
    private void rightButtonTwoTapHandler() {
        if (mButtonTapHandler != null)
            mButtonTapHandler.onRightButtonTwoTap();
    }

    /**
     * Fade a mask view up or down
     *
     * @param lock Whether to fade up or fade down (true = fade up = lock UI)
     */
    public void maskHeader( final boolean lock ) {

        // The mask is fetched on the calling thread before posting, so the header must already be
        // loaded.
        final View mask = getHeaderMask();
        // Posting to the UI thread lets callers request the mask from any thread.
        mActivity.runOnUiThread(() -> {
            if (lock) {
                mask.setVisibility(View.VISIBLE);
                // The end action sets the final alpha explicitly, so the mask ends at 0.5 even if
                // the animation is cut short.
                mask.animate().alpha(0.5f).setDuration(200).withEndAction(() -> mask.setAlpha(0.5f));
            } else {
                // The mask stays visible during the fade and is set GONE only when it ends, so it
                // blocks touches until then.
                mask.animate().alpha(0.0f).setDuration(200).withEndAction(() -> {
                    mask.setAlpha(0.0f);
                    mask.setVisibility(View.GONE);
                });
            }
        });
    }

    public View getHeaderMask() {
        return mHeaderView.findViewById(R.id.header_mask);
    }

    public StylableTextView getLeftTextButton() {
        return mLeftTextButton;
    }

    public StylableTextView getRightTextButton() {
        return mRightTextButton;
    }

    public ImageButton getLeftButtonOne() {
        return mLeftButtonOne;
    }

    public ImageButton getLeftButtonTwo() {
        return mLeftButtonTwo;
    }

    public ImageButton getRightButtonOne() {
        return mRightButtonOne;
    }

    public ImageButton getRightButtonTwo() {
        return mRightButtonTwo;
    }

    /**
     * onSwitcherDidOpen follows every showTopView call. onSwitcherDidClose follows every
     * hideTopView call, including the one in loadTopLayout and the one made when the drawer opens
     * over a shown switcher.
     */
    public interface SwitcherToggle {
        void onSwitcherDidOpen();
        void onSwitcherDidClose();
    }
}
