package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Row layout that follows horizontal drags by shifting its left margin, and reports a swipe, tap
 * or cancel when the gesture ends.
 */
public class SwipeListItemLayout extends LinearLayout {

    private Float mDownX;
    private Float mDownY;

    private SwipeListItemLayout.SwipeCallback mCallback = null;

    /**
     * Sets the callback for swipe events
     * @param swipeCallback The callback
     */
    public void setSwipeCallback(SwipeListItemLayout.SwipeCallback swipeCallback) {
        mCallback = swipeCallback;
    }

    public enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * The interface for callback from the swipe list item layout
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
         * @param direction which direction was done
         */
        void onSwipe(MotionEvent ev, Direction direction);

        /**
         * Invoked when the swipe screen action is cancelled
         */
        void onCancel();
    }
    public SwipeListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwipeListItemLayout(Context context) {
        super(context);
    }

    int mLeftMargin;
    int mDownMargin;
    double deltaX;
    double deltaY;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) { // capture down position on press
            mDownX = ev.getX();
            mDownY = ev.getY();
            // The margin size at press is the baseline that the swipe test compares against on
            // release.
            mLeftMargin = Math.abs( ((MarginLayoutParams) getLayoutParams()).leftMargin );
            mDownMargin = ((MarginLayoutParams) getLayoutParams()).leftMargin;
        }

        boolean retVal = true;
        // A positive deltaX means the finger is now left of the press point; a negative one means
        // it is to the right.
        deltaX = mDownX - ev.getX();
        deltaY = mDownY - ev.getY();

        switch (action) {
            // process end of gesture action
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mCallback != null) {
                    int margin = Math.abs( ((MarginLayoutParams )getLayoutParams()).leftMargin );
                    // Margin growth of more than 25 pixels counts as a swipe, e.g. from 0 to 40 is
                    // a swipe but 0 to 20 is not; direction follows the net horizontal movement.
                    if (margin - mLeftMargin > 25) {
                        Direction direction = (deltaX < 0) ? Direction.RIGHT : Direction.LEFT;
                        mCallback.onSwipe(ev, direction);
                        retVal = false; // handled
                    } else if (Math.abs(deltaY) < 15) {
                        mCallback.onTap(ev);
                        retVal = false; // handled
                    } else {
                        mCallback.onCancel();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only moves that are mostly horizontal shift the row; mostly vertical ones leave
                // the layout alone.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
                    // The offset since the press is taken off the margin at press on every move
                    // event, and the right margin is set to the width minus the new left margin.
                    int leftMargin = mDownMargin - (int) deltaX;
                    int rightMargin = lp.width - leftMargin;
                    lp.setMargins(leftMargin, lp.topMargin, rightMargin, lp.bottomMargin);

                    requestLayout();
                    invalidate();
                    retVal = false; // handled
                }
                break;
        }

        return retVal;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is intercepted, so children never receive it and this view handles the whole
        // gesture.
        return true;
    }
}
