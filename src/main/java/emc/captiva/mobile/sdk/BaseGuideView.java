/*
 * Base view for a capture guide outline that keeps three stroke paints (solid green valid, dashed
 * red invalid, dashed yellow waiting) and points the current paint at one of them. Validity alone
 * picks the paint unless a continuous capture callback was supplied, in which case the capture
 * state decides. Each change requests a redraw via postInvalidate.
 */
package emc.captiva.mobile.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

class BaseGuideView extends View {

    protected Paint _validPaint;
    protected Paint _invalidPaint;
    protected Paint _waitingPaint;
    protected Paint _currentPaint;
    protected boolean _valid;
    protected boolean _isInContinuousCaptureMode;
    protected int _continuousCaptureState;

    BaseGuideView(Context context, int strokeWidth, TakePictureParameters takePictureParameters) {
        super(context);
        _continuousCaptureState = 0;
        _valid = true;
        _validPaint = new Paint();
        _invalidPaint = new Paint();
        _waitingPaint = new Paint();
        _currentPaint = _validPaint;
        // Mode is fixed at construction by whether a callback exists; the parameters must be
        // non-null.
        _isInContinuousCaptureMode = takePictureParameters.getContinuousCaptureCallback() != null;
        _validPaint.setStyle(Paint.Style.STROKE);
        _validPaint.setStrokeWidth(strokeWidth);
        _validPaint.setColor(Color.GREEN);
        _invalidPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 10 on, 5 off, 5 on, 5 off, starting at phase 0.
        _invalidPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5, 5, 5 }, 0));
        _invalidPaint.setStrokeWidth(strokeWidth);
        _invalidPaint.setColor(Color.RED);
        _waitingPaint.setStyle(Paint.Style.STROKE);
        _waitingPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5, 5, 5 }, 0));
        _waitingPaint.setStrokeWidth(strokeWidth);
        _waitingPaint.setColor(Color.YELLOW);
    }

    protected void setValid(boolean valid) {
        // Redraws only when validity actually flips.
        if (valid != _valid) {
            _valid = valid;
            if (_isInContinuousCaptureMode)
                setCurrentPaintForContinuousCaptureState();
            else
                _currentPaint = valid ? _validPaint : _invalidPaint;
            postInvalidate();
        }
    }

    protected void setCurrentPaintForContinuousCaptureState() {
        switch (_continuousCaptureState) {
            // states 0 and 1 follow the validity of the guide
            case 0:
            case 1:
                _currentPaint = _valid ? _validPaint : _invalidPaint;
                break;
            // State 2 shows the waiting outline whatever the validity; state 3 forces green; any
            // other value keeps the current paint.
            case 2:
                _currentPaint = _waitingPaint;
                break;
            case 3:
                _currentPaint = _validPaint;
                break;
        }
    }

    protected void setContinuousCaptureState(int continuousCaptureState) {
        if (_continuousCaptureState != continuousCaptureState) {
            _continuousCaptureState = continuousCaptureState;
            setCurrentPaintForContinuousCaptureState();
            postInvalidate();
        }
    }
}
