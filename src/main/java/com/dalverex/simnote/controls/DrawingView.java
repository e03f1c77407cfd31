/*
 * Provides a freehand sketch surface. Touch strokes build a Path that is shown live and, on
 * release, is painted into an offscreen bitmap sized to the parent view; an eraser mode clears
 * pixels instead of painting them. dispatchDraw paints that bitmap, then the path being drawn,
 * then an optional tool icon. Text labels are TextViews placed in the parent layout and moved or
 * deleted by TextDragListener, which reads this view's eraser flag, label list and canvas size.
 * Exports render the whole parent, labels included, to PNG, and the changed flag records whether
 * anything was drawn or added since the last clear.
 */
package com.dalverex.simnote.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.utils.BitmapLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawingView extends RelativeLayout {

    // Drawing colors and style (paint&stroke) ---------------------------------------------------------
    private Paint bitmapPaint;
    /**
     * Package-visible so TextDragListener can delete a touched label instead of dragging it while
     * erasing.
     */
    boolean eraser;
    /**
     * Kept next to the paint colour so that new text labels take the current pen colour.
     */
    private int penColor;
    /**
     * The user's pen width. The paint's stroke width is swapped to 50 while erasing, and this
     * value restores it afterwards.
     */
    private float penWidth;

    // Text style -------------------------------------------------------------------------------------------------------
    private float lastTextSize;

    // Files & drawn bitmap-----------------------------------------------------------------
    private Canvas canvas;
    /**
     * Created once in onSizeChanged, so the bitmap, the canvas and the size fields are unset until
     * the first layout; strokes, images and dispatchDraw rely on them.
     */
    private Bitmap bitmap;
    /**
     * Taken from the parent's size, not from this view's. TextDragListener reads them to keep
     * labels inside the area.
     */
    int canvasWidth, canvasHeight;

    // Drawn actions-----------------------------------------------------------------
    private Path path;
    private Paint paint;
    /**
     * The last point kept by addPoint, which also anchors the cursor icon; startX and startY hold
     * where the stroke began.
     */
    private float lastX, lastY;
    private float startX, startY;
    private boolean drawing = false;
    private boolean enabled;
    /**
     * Set by strokes and added text, reset by clearAll, and settable by callers through
     * setChanged.
     */
    private boolean changed;

    // Cursor
    private boolean cursorVisible;
    private Bitmap eraseIcon;
    private Bitmap brushIcon;
    private Bitmap penIcon;

    // Added TextViews to drawingView ------------------------------------------------------------
    ArrayList<TextView> textViews;

    public DrawingView(Context context) {
        super(context, null, 0);
        LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(prm);
        initialize();
    }

    /**
     * Renders a laid-out view into a new ARGB_8888 bitmap of its current size; createBitmap throws
     * if the view's width or height is zero.
     */
    private Bitmap viewToBitmap(View v) {
        Bitmap retBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(retBitmap));
        return retBitmap;
    }

    /**
     * Smooths the stroke with quadratic segments: the previous point is the control point and the
     * midpoint to the new point is the end. From (10,10) to (20,30) the curve ends at (15,20).
     * Moves under 4px in both axes add no segment, so jitter is ignored, yet they still mark the
     * drawing changed.
     */
    private void addPoint(float x, float y) {

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 4 || dy >= 4) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        changed = true;
    }

    /**
     * Begins a new stroke at the touch point and discards any leftover path, so dispatchDraw shows
     * only this stroke.
     */
    private void startStroke(float x, float y) {
        drawing = true;
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        startX = x;
        startY = y;
    }

    private void endStroke(float x, float y) {

        drawing = false;

        // A touch whose moves all stay under 4px from the start in both axes leaves addPoint no
        // point to keep, so its path has no length; it becomes a dot whose diameter is the pen
        // width.
        if (new PathMeasure(path, false).getLength() == 0) {
            // Only a dot has to be drawn ------------------------
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, penWidth / 2, paint);
            paint.setStyle(Paint.Style.STROKE);

        } else {
            // Draw the current path.-----------------------------
            path.lineTo(lastX, lastY);
            canvas.drawPath(path, paint);
            path.reset();
        }
    }

    /**
     * Sets the default pen (black, round caps, 10px wide) and loads the three cursor icons. It
     * must run before any touch or drawing call, because they all use path and paint.
     */
    private void initialize() {

        // Drawing ---------------------------------------------------------------------
        setSaveEnabled(true);
        enabled = true;
        changed = false;

        path = new Path();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        penColor = Color.BLACK;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null); //Dash-line
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);
        eraser = false;
        penWidth = paint.getStrokeWidth();

        // Text -------------------------------------------------------------------------------------------------------
        lastTextSize = 18;
        textViews = new ArrayList<>();

        // Cursor  --------------------------------------------------------------------------------------------------
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // important
        eraseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_paint_erase, options);
        brushIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_paint_brush, options);
        penIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_paint_pen, options);
        cursorVisible = false;
    }

    /**
     * Hides every added label and forgets it, wipes the bitmap to transparent and marks the
     * drawing unchanged. Before the first layout there is no bitmap, so only the labels are
     * cleared.
     */
    public void clearAll() {
        for (TextView textView : this.textViews) {
            textView.setVisibility(GONE);
        }
        this.textViews.clear();

        if (bitmap != null) bitmap.eraseColor(Color.TRANSPARENT);

        // Making it as unchanged
        changed = false;
        invalidate();
        System.gc();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addText(String text, float size) {

        // The label goes into the parent layout, which must be a ViewGroup. It takes the current
        // pen colour, and its size is remembered as the last text size.
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(size);
        lastTextSize = size;
        textView.setTextColor(penColor);
        textView.setBackgroundColor(Color.TRANSPARENT);

        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        // Centres the label horizontally using integer maths: a 1080px canvas and 201px of text
        // give 540 - 100 = 440.
        textView.setX(canvasWidth / 2 - width / 2);
        textView.setOnTouchListener(new TextDragListener(this));

        textViews.add(textView);
        ((ViewGroup) getParent()).addView(textView);

        changed = true;
    }

    /**
     * Decodes the image at a sample size that fits the canvas, then stretches it over the whole
     * bitmap with the pen paint, covering any earlier strokes.
     */
    public void drawImage(byte[] data) {

        // Decoding the image.
        Bitmap image = BitmapLoader.decodeSampled(
                data,
                canvasWidth,
                canvasHeight,
                1);

        // Drawing the image.
        canvas.drawBitmap(image,
                null,
                new RectF(0, 0, canvasWidth, canvasHeight),
                paint);

        // We need a repaint
        invalidate();
    }

    /**
     * Writes the parent view, labels included, as a PNG; PNG is lossless, so the quality value 100
     * has no effect. It returns false only when opening or closing the file throws an IOException.
     */
    public boolean saveToFile(File f) {

        try {
            FileOutputStream out = new FileOutputStream(f);
            viewToBitmap((View) getParent()).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public boolean isChanged() {
        return this.changed;
    }

    /**
     * Same rendering as saveToFile, but the PNG bytes are returned in memory.
     */
    public byte[] toPngBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        viewToBitmap((View) getParent()).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Does not call super, so children of this layout are not drawn here; the labels live in the
     * parent and are drawn by it. Drawing in the order bitmap, live path, cursor keeps the stroke
     * in progress above committed ink.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {


        // Drawing bitmap
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        // Drawing the current path
        canvas.drawPath(path, paint);

        // Drawing cursor
        if (drawing && cursorVisible) {
            // The eraser icon is centred on the touch point (lastX - w + w/2), so a 48px icon
            // starts 24px to its left. The brush and pen icons put their bottom-left corner at the
            // touch point. Other cap styles get no icon.
            float left, top;
            if (eraser) {
                left = lastX - eraseIcon.getWidth() + eraseIcon.getWidth() / 2.0f;
                top = lastY - eraseIcon.getHeight() + eraseIcon.getHeight() / 2.0f;
                canvas.drawBitmap(eraseIcon, left, top, paint);
            } else {
                if (paint.getStrokeCap() == Paint.Cap.ROUND) {
                    left = lastX - brushIcon.getWidth() + brushIcon.getWidth();
                    top = lastY - brushIcon.getHeight();
                    canvas.drawBitmap(brushIcon, left, top, paint);
                } else if (paint.getStrokeCap() == Paint.Cap.SQUARE){
                    left = lastX - penIcon.getWidth() + penIcon.getWidth();
                    top = lastY - penIcon.getHeight();
                    canvas.drawBitmap(penIcon, left, top, paint);
                }
            }
        }
    }

    public float getLastTextSize() {
        return this.lastTextSize;
    }

    public PathEffect getPathType() {
        return this.paint.getPathEffect();
    }

    public int getPenColor() {
        return this.paint.getColor();
    }

    public float getPenWidth() {
        return this.penWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        canvasWidth = ((ViewGroup) this.getParent()).getWidth();
        canvasHeight = ((ViewGroup) this.getParent()).getHeight();

        // The bitmap is created only once: later size changes keep the first bitmap and its
        // drawing, while the size fields follow the parent.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When disabled, the touch is not consumed, so the event passes on to other handlers.
        if (!enabled)
            return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The CLEAR transfer mode makes the path set bitmap pixels to transparent rather
                // than paint over them.
                if (eraser) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }else {
                    paint.setXfermode(null);
                }
                startStroke(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                addPoint(x, y);
                // Erasing is committed to the bitmap on every move rather than at release, and the
                // path restarts at the touch point, so cleared areas show at once.
                if (eraser) {
                    path.lineTo(lastX, lastY);
                    canvas.drawPath(path, paint);
                    path.reset();
                    path.moveTo(x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
                endStroke(x, y);
                invalidate();
                performClick();
                // ACTION_UP invalidates and returns early, so the shared invalidate below runs
                // only for down and move.
                return true;

            // Other actions are consumed but leave the stroke as it is.
            default:
                return true;
        }

        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setCapStyle(Paint.Cap cap) {
        paint.setStrokeCap(cap);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Only switches touch drawing on or off; super.setEnabled is not called, so the view's own
     * enabled state is unchanged.
     */
    @Override
    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
        // Eraser strokes are 50px wide, and switching back restores the saved pen width.
        paint.setStrokeWidth(eraser ? 50 : penWidth);
    }

    public void setPathType(PathEffect pathEffect) {
        paint.setPathEffect(pathEffect);
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        paint.setColor(penColor);
    }

    public void setPenWidth(float penWidth) {
        paint.setStrokeWidth(penWidth);
        // Read back from the paint so that getPenWidth returns what the paint actually holds.
        this.penWidth = paint.getStrokeWidth();
    }

}
