/*
 * Rules a text view like notepaper while MainActivity.showTextLines is set, drawing gray lines
 * before the text so the text sits on top. Each rule spans only the first text line's horizontal
 * bounds rather than the full view width.
 */
package com.dalverex.simnote.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalverex.simnote.MainActivity;

public class LinedTextView extends AppCompatTextView {

    private final Rect textBounds;
    private final Paint linePaint;


    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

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

        if(!MainActivity.showTextLines){
            super.onDraw(canvas);
            return;
        }

        // Draws enough rules to fill the view, and more when the text is longer than that.
        int lineCount;
        if (getLineCount() > getHeight() / getLineHeight())
            lineCount = getLineCount();
        else
            lineCount = getHeight() / getLineHeight();

        // Fills textBounds with the first line's box and returns its baseline; this sets both the
        // starting height and the left and right ends of every rule.
        int baseline = getLineBounds(0, textBounds);

        for (int i = 0; i < lineCount; i++) {
            canvas.drawLine(textBounds.left, baseline + 1, textBounds.right, baseline + 1, linePaint);
            baseline += getLineHeight();
        }

        super.onDraw(canvas);

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
