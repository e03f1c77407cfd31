/*
 * Shows a picture fitted and centred in the view, then lets a pinch scale it between that fitted
 * size and five times it, and a one-finger drag move it. One Matrix holds the whole transform.
 * fitImage rebuilds it whenever the bitmap or the view size changes. The pinch listener and
 * onTouchEvent post scales and moves onto it, and keepOnScreen corrects the result after each
 * change. zoom tracks the scale relative to the fit so the pinch can be clamped.
 */
package com.dalverex.simnote.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Picture view for the full-screen viewer: the picture starts fitted to the view, two fingers
 * zoom it (up to 5 times) and one finger drags it, always kept on screen.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;
    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays between 1 and MAX_ZOOM. Example: at zoom 4 a raw
                // factor of 1.5 becomes min(1.5, 5/4) = 1.25, giving zoom 5; at zoom 1 a factor of
                // 0.8 becomes max(1, 0.8) = 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepOnScreen();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Before layout the size is 0, so nothing is fitted yet; onSizeChanged calls this again
        // once the view has a size.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        // CENTER scales uniformly so the whole picture fits, then centres it; this transform is
        // the zoom 1 baseline.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /** Centres the picture along an axis where it is smaller than the view, else stops its edges at the view's. */
    private void keepOnScreen() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        // The picture's current bounds on screen are corrected separately on each axis.
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        // Example: a picture spanning 50 to 250 in a 480-wide view gets (480 - 250 - 50) / 2 = 90,
        // moving it to 140..340, centred. A larger picture with a gap on the left is moved by
        // -start; one with a gap on the right is moved by size - end.
        if (end - start <= size) return (size - end - start) / 2f;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on dragging with the finger that stays down
                int other = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(other), event.getY(other));
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is ignored during a pinch and with two fingers down, so the two
                // gestures don't fight over the matrix.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepOnScreen();
                    last.set(event.getX(), event.getY());
                }
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }
}
