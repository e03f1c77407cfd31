/*
 * Drags a label TextView with the finger, keeping it within the drawing view's canvas size, or
 * deletes it on touch while the drawing view is erasing.
 */
package com.dalverex.simnote.controls;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

class TextDragListener implements View.OnTouchListener {
    float dragOffsetX, dragOffsetY;
    float touchX, touchY;
    final DrawingView drawingView;

    TextDragListener(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (drawingView.eraser) {
                    // Deleting existing textViews
                    drawingView.textViews.remove(v);
                    ((ViewGroup) drawingView.getParent()).removeView(v);
                } else {
                    // Stores the gap between the view and the screen touch. A view at x 100
                    // touched at raw x 300 gives -200, so a move to raw x 350 puts it at 150.
                    dragOffsetX = v.getX() - event.getRawX();
                    dragOffsetY = v.getY() - event.getRawY();
                }
                break;

            case MotionEvent.ACTION_MOVE:

                touchX = event.getRawX() + dragOffsetX;
                touchY = event.getRawY() + dragOffsetY;

                // Check for out of area...
                if (touchX <= 0 || touchX >= drawingView.canvasWidth - v.getWidth())
                    break;
                if (touchY <= 0 || touchY >= drawingView.canvasHeight - v.getHeight())
                    break;

                // A zero-length animation moves the view at once.
                v.animate()
                        .x(event.getRawX() + dragOffsetX)
                        .y(event.getRawY() + dragOffsetY)
                        .setDuration(0)
                        .start();
                break;

            // ACTION_UP and other actions return false and are not consumed.
            default:
                return false;
        }
        return true;
    }
}
