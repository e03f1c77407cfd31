/*
 * Pinch-zooms the note viewer's text: each scale step multiplies the current size by the gesture's
 * factor, converts the result to sp, rounds it and clamps it to 10 to 30 sp.
 */
package com.dalverex.simnote;

import android.util.TypedValue;
import android.view.ScaleGestureDetector;

import com.dalverex.simnote.utils.AppUtils;

class TextSizeScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final NoteViewActivity activity;

    TextSizeScaleListener(NoteViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        final float textSize = activity.noteView.getTextSize();
        final float sf = scaleGestureDetector.getScaleFactor();
        // Example: if the scaled size converts to 22.4 sp, it rounds to 22; a size past 30 is held
        // at 30.
        int newTextSize = Math.round(AppUtils.spFromPx(activity, textSize * sf));
        if (newTextSize > 30) newTextSize = 30;
        if (newTextSize < 10) newTextSize = 10;
        activity.noteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning true lets the detector go on to send onScale events for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }
}
