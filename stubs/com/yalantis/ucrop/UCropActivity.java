// Stand-in for the uCrop library's crop screen: shows the picture; a drag chooses a frame (free-style); OK writes it.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Returns RESULT_OK with the output Uri once the picture, or the chosen frame of it, is written there. */
public class UCropActivity extends Activity {
    private Bitmap picture;
    private FrameView frameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        try (InputStream in = getContentResolver().openInputStream(input);
             InputStream exif = getContentResolver().openInputStream(input)) {
            picture = BitmapFactory.decodeStream(in);
            // Shown and written the right way up, as the camera's EXIF orientation says
            Matrix upright = new Matrix();
            upright.setRotate(new ExifInterface(exif).getRotationDegrees());
            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), upright, true);
        } catch (Exception ignored) {
        }
        // On a picture that cannot be read, this stub finishes without setting a result, so the
        // caller sees RESULT_CANCELED. uCrop instead returns UCrop.RESULT_ERROR with the error in
        // the intent.
        if (picture == null) {
            finish();
            return;
        }
        int toolbarColor = intent.getIntExtra(UCrop.Options.TOOLBAR_COLOR, Color.DKGRAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.Options.STATUS_BAR_COLOR, toolbarColor));
        TextView title = new TextView(this);
        title.setText(intent.getStringExtra(UCrop.Options.TITLE));
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(toolbarColor);
        title.setPadding(24, 24, 24, 24);
        frameView = new FrameView(this, intent.getBooleanExtra(UCrop.Options.FREE_STYLE, false));
        frameView.setImageBitmap(picture);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(frameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(done);
        setContentView(layout);
    }

    /** Writes the chosen frame, or the whole picture when nobody chose one, in the asked format and quality. */
    void crop() {
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Rect r = frameView.pictureFrame(picture.getWidth(), picture.getHeight());
        Bitmap result = r == null ? picture : Bitmap.createBitmap(picture, r.left, r.top, r.width(), r.height());
        String format = getIntent().getStringExtra(UCrop.Options.FORMAT);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            result.compress(Bitmap.CompressFormat.valueOf(format != null ? format : "JPEG"),
                    getIntent().getIntExtra(UCrop.Options.QUALITY, 90), out);
            // Only the output Uri comes back here. uCrop also adds extras for the crop's aspect
            // ratio, size and offset.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException ignored) {
        }
        finish();
    }

    /** The picture fitted to the view; with free-style crop a drag draws the frame. */
    static class FrameView extends ImageView {
        private final boolean freeStyle;
        private final Paint paint = new Paint();
        private RectF frame;
        private float startX, startY;

        FrameView(Context context, boolean freeStyle) {
            super(context);
            this.freeStyle = freeStyle;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without free-style, this stub takes no gestures and writes the whole picture. uCrop
            // still lets the user move and zoom the picture under its fixed frame.
            if (!freeStyle) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
            }
            frame = new RectF(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                    Math.max(startX, event.getX()), Math.max(startY, event.getY()));
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (frame != null) canvas.drawRect(frame, paint);
        }

        /** The frame in picture pixels, cut to the picture; null when no frame with an area was drawn. */
        Rect pictureFrame(int width, int height) {
            if (frame == null) return null;
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            RectF mapped = new RectF(frame);
            mapped.offset(-getPaddingLeft(), -getPaddingTop());
            inverse.mapRect(mapped);
            Rect px = new Rect();
            mapped.round(px);
            return px.intersect(0, 0, width, height) && !px.isEmpty() ? px : null;
        }
    }
}
