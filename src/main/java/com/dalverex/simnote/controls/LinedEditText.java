/*
 * Rules the edit field like notepaper when MainActivity's flag is on. onDraw draws evenly spaced
 * gray lines across the full width, then lets the normal text drawing go over them.
 */
package com.dalverex.simnote.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalverex.simnote.MainActivity;

/**
 * Edit field that draws a ruled line under every text line while MainActivity.showTextLines is set.
 */
public class LinedEditText extends AppCompatEditText {
    private final Rect textBounds;
    private final Paint linePaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Turning off fallback line spacing keeps every line the same height, so rules spaced by
        // getLineHeight stay under the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            setFallbackLineSpacing(false);

        textBounds = new Rect();
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.DKGRAY);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if (!MainActivity.showTextLines) {
            super.onDraw(canvas);
            return;
        }

        // Uses the larger of the text's line count and the number of lines that fit the view; a
        // 600px field with 50px lines gets 12 rules even when it holds 3 lines.
        int lineCount;
        if (getLineCount() > getHeight() / getLineHeight())
            lineCount = getLineCount();
        else
            lineCount = getHeight() / getLineHeight();

        // getLineBounds returns the first line's baseline; each rule is drawn 1px below a baseline
        // and then steps down one line height.
        int baseLine = getLineBounds(0, textBounds);
        int lineWidth = getWidth();
        int lineHeight = getLineHeight();

        for (int i = 0; i < lineCount; i++) {
            canvas.drawLine(0, baseLine + 1, lineWidth, baseLine + 1, linePaint);
            baseLine += lineHeight;
        }
        super.onDraw(canvas);
    }
}
