package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The touchable layout class simply defines a LinearLayout with some touch
 * event handling.
 */
public class TouchableLayout extends LinearLayout {

    private static final String TAG = "TouchableLayout";

    private Float mDownX;
    private Float mDownY;

    private int mTouchSlop;

    private TouchableLayout.SwipeCallback mCallback = null;

    /**
     * Sets the callback for swipe events
     * @param swipeCallback The callback
     */
    public void setSwipeCallback(TouchableLayout.SwipeCallback swipeCallback) {
        mCallback = swipeCallback;
    }

    /**
     * The interface for callback from touchable layout
     */
    public interface SwipeCallback {

        /**
         * Invoked if the touch began and ended in our view and appeared to be
         * more of a tap than a slide
         *
         * @param ev The motion event
         */
        void onTap(MotionEvent ev);

        /**
         * Invoked when the swipe screen action is complete
         *
         * @param ev The motion event
         */
        void onSwipe(MotionEvent ev);
    }
    public TouchableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The touch slop is scaled for display density, so the tap threshold is in pixels like the
        // event coordinates.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TouchableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TouchableLayout(Context context) {
        super(context);

        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming every event routes the whole gesture to onTouchEvent, even when it starts over
        // a child view.
        return true; // intercept action so that we get all the touches
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) { // capture down position on press
            mDownX = ev.getX();
            mDownY = ev.getY();
        }

        boolean retVal = true;
        switch (action) {
            // process end of gesture action
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

            // The distances are absolute, so left and right swipes are treated the same;
            // ACTION_CANCEL runs the same tests as ACTION_UP.
            double deltaX = Math.abs(ev.getX() - mDownX);
            double deltaY = Math.abs(ev.getY() - mDownY);
            long durationMs = ev.getEventTime() - ev.getDownTime();
            // This gives horizontal speed in pixels per second; e.g. 100 px in 400 ms gives 250,
            // and (20+1)/(1+100) is about 0.21, so that gesture is a swipe.
            double speed = 1000 * deltaX / durationMs;

                // Check for a fast, mostly horizontal swipe
                if (deltaX > 50 && (deltaY + 1) / (1 + deltaX) < .5 && speed > 25) {
                    if (mCallback != null) {
                        mCallback.onSwipe(ev);
                        retVal = false; // handled
                    }
                }
                // The tap test runs whether or not the swipe test passed, and needs movement
                // within the touch slop on both axes.
                if (deltaX < mTouchSlop && deltaY < mTouchSlop) {
                    if (mCallback != null) {
                        mCallback.onTap(ev);
                        retVal = false; // handled
                    }
                                     }
                break;
            }

        return retVal;
    }
}
