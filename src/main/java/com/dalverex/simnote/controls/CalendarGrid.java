package com.dalverex.simnote.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Grid that outlines its cells by drawing each child's bounds on the canvas before the children
 * are drawn.
 */
public class CalendarGrid extends GridView {

    public CalendarGrid(Context context) {
        super(context);
    }

    public CalendarGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        int count = getChildCount();

        // Getting dimensions of grid child.
        for (int i = 0; i < count; i++) {

            // Every child is a cell, so each one is outlined, those of a partly filled last row too.
            View cellView = getChildAt(i);
            int top = cellView.getTop();
            int bottom = cellView.getBottom();
            int left = cellView.getLeft();
            int right = cellView.getRight();

            Paint paint = new Paint();
            paint.setColor(0xFFD3D3D3);
            // Stroke width 0 draws a hairline one pixel wide at any scale.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawRect(left,top,right,bottom,paint);
        }
        // All the lines are drawn to the canvas.
        super.dispatchDraw(canvas);
    }
}
