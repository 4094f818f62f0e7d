/*
 * Draws a translucent filled quadrilateral with a solid outline on top of it, green when the
 * corners are marked valid and red otherwise. setQuadCorners stores the corners and the flag,
 * makes the view visible and asks for a redraw. onDraw then builds one closed path through the
 * four points, fills it, and strokes the same path. Nothing is drawn until corners have been set.
 */
package com.weldero.mobile.android.captiva;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

public class QuadView extends View
{
    private Path _path = new Path();
    private Paint _paint = new Paint();
    private PointF[] _quadPoints;
    private boolean _valid;

    public QuadView(Context context)
    {
        super(context);
    }

    void setQuadCorners(PointF[] quadPoints, boolean valid)
    {
        setVisibility(View.VISIBLE);
        _quadPoints = quadPoints;
        _valid = valid;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (_quadPoints != null)
        {
            // Both are reset on each draw so that the stroke settings from the previous pass do
            // not carry over into the fill.
            _paint.reset();
            _path.reset();

            _paint.setColor(Color.parseColor(_valid ? "#4422FF22" : "#44FF2222"));
            _paint.setStyle(Paint.Style.FILL);
            _path.moveTo(_quadPoints[0].x, _quadPoints[0].y);
            _path.lineTo(_quadPoints[1].x, _quadPoints[1].y);
            _path.lineTo(_quadPoints[2].x, _quadPoints[2].y);
            _path.lineTo(_quadPoints[3].x, _quadPoints[3].y);
            _path.lineTo(_quadPoints[0].x, _quadPoints[0].y);
            _path.close();
            canvas.drawPath(_path, _paint);

            _paint.setColor(_valid ? Color.GREEN : Color.RED);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setAntiAlias(true);
            _paint.setStrokeWidth(5f);
            canvas.drawPath(_path, _paint);

        }
    }
}
