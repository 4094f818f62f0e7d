package com.weldero.mobile.android.captiva;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * The overlay laid over the camera preview during capture. With the USE_QUAD_VIEW option on it
 * holds a QuadView that draws the document edges the capture finds.
 */
public class CustomWindow extends FrameLayout {

    private final QuadView mQuadView;

    public CustomWindow(Activity activity, String name, HashMap<String, Object> options) {
        super(activity);
        setContentDescription(name);
        if (Boolean.TRUE.equals(options.get(CoreHelper.USE_QUAD_VIEW))) {
            mQuadView = new QuadView(activity);
            // Hidden until the first edges are found.
            mQuadView.setVisibility(View.INVISIBLE);
            addView(mQuadView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            mQuadView = null;
        }
    }

    /**
     * Shows the four document corners, in this view's coordinates; green when valid, red otherwise.
     * May be called from any thread.
     */
    public void setQuadrilateral(final PointF[] corners, final boolean valid) {
        if (mQuadView != null) {
            post(() -> mQuadView.setQuadCorners(corners, valid));
        }
    }
}
