/*
 * Turns gestures on the note viewer into actions. A double tap toggles full screen or opens the
 * editor, depending on the viewDoubleTapAction preference. A fling that is mostly horizontal and
 * long and fast enough moves to the neighbouring note.
 */
package com.dalverex.simnote;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

class NoteViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final NoteViewActivity activity;

    NoteViewGestureListener(NoteViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        // Default 1 toggles full screen and 2 opens the editor; any other value does nothing.
        int doubleTapAction = prefs.getInt("viewDoubleTapAction", 1);
        switch (doubleTapAction) {
            case 1:
                activity.fullScreen = !activity.fullScreen;
                activity.setFullScreen(activity.fullScreen);
                break;
            case 2:
                activity.openEditor();
                break;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Any exception, such as one from a null start event, leaves the fling unhandled and
        // returns false.
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Example: a fling 200 px right and 40 px down at 300 px/s passes the 150 px distance
            // and 100 velocity checks and calls swipeToNote(-1); the same fling to the left calls
            // swipeToNote(1).
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 150 && Math.abs(velocityX) > 100) {
                    if (diffX > 0)
                        activity.swipeToNote(-1);
                    else
                        activity.swipeToNote(1);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
