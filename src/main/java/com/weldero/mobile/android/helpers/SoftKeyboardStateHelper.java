package com.weldero.mobile.android.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the layout of a view and tells listeners when the soft keyboard opens or closes. The
 * reported height is the full window height minus the visible frame, so it includes the status
 * bar.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<>();
    private final Activity mActivity;
    private int mMaxHeight;
    private int mLastKeyboardHeight;
    private boolean mIsSoftKeyboardOpened = false;

    public SoftKeyboardStateHelper(Activity activity, View activityRootView) {
        mActivity = activity;
        setMaxHeight();
        if (activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    /**
     * Takes the current window height as the height with no keyboard. Call it again after the
     * orientation changes.
     */
    public void setMaxHeight() {
        mMaxHeight = mActivity.getWindow().getDecorView().getHeight();
        if (mMaxHeight == 0) {
            mMaxHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /** Marks the keyboard closed and tells the listeners, whatever the layout shows. */
    public void notifyOnSoftKeyboardClosed() {
        mIsSoftKeyboardOpened = false;
        mLastKeyboardHeight = 0;
        for (SoftKeyboardStateListener listener : mListeners) {
            listener.onSoftKeyboardClosed();
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int keyboardHeight = mMaxHeight - r.height();

        // A keyboard covers more than a quarter of the window; a smaller difference is the status
        // and navigation bars.
        if (keyboardHeight > mMaxHeight / 4) {
            if (!mIsSoftKeyboardOpened || keyboardHeight != mLastKeyboardHeight) {
                mIsSoftKeyboardOpened = true;
                mLastKeyboardHeight = keyboardHeight;
                for (SoftKeyboardStateListener listener : mListeners) {
                    listener.onSoftKeyboardOpened(keyboardHeight);
                }
            }
        } else if (mIsSoftKeyboardOpened) {
            notifyOnSoftKeyboardClosed();
        }
    }
}
