package com.dalverex.simnote.textfade;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dalverex.simnote.utils.BitmapCache;

import java.lang.ref.WeakReference;

/**
 * Turns note image bytes into a 200x200 circular thumbnail off the UI thread. It is set on the
 * view only if the view's tag still matches, and is cached by note id.
 */
public class ThumbnailTask extends AsyncTask<Object, byte[], Bitmap> {
    private final WeakReference<ImageView> imageRef;
    private final String tag;
    private long noteId;

    public ThumbnailTask(ImageView pImage, String pTag) {
        imageRef = new WeakReference<>(pImage);
        this.tag = pTag;
    }

    /**
     * Returns a power-of-two divisor that keeps both half-dimensions at or above the target. For
     * example, 1600x1200 at 200x200 has halves 800x600. 1 and 2 pass, but 600/4=150 fails, so the
     * result is 4 and decoding happens at 400x300.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The first decode reads only dimensions, so the full-size image is never allocated. The
     * second decode uses the reduced size. A null array throws on pImage.length.
     */
    private static Bitmap decodeSampled(byte[] pImage, int pWidth, int pHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // pass 1: only bounds
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(pImage, 0, pImage.length, options);
        // pass 2: use the sample size
        options.inSampleSize = calculateSampleSize(options, pWidth, pHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(pImage, 0, pImage.length, options);
    }

    /**
     * Masks the bitmap to a circle whose diameter is the shorter side, then strokes a gradient
     * ring on top. The input is expected square, as produced by extractThumbnail.
     */
    private static Bitmap circleCrop(Bitmap pBitmap) {
        int width = pBitmap.getWidth() > pBitmap.getHeight() ? pBitmap.getHeight() : pBitmap.getWidth();
        int height = pBitmap.getWidth() > pBitmap.getHeight() ? pBitmap.getHeight() : pBitmap.getWidth();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect rect = new Rect(0, 0, pBitmap.getWidth(), pBitmap.getHeight());

        final float radius = (pBitmap.getWidth() > pBitmap.getHeight() ? pBitmap.getHeight() : pBitmap.getWidth()) / 2.0f;

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps bitmap pixels only where the circle was already drawn. The circle must
        // therefore be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(pBitmap, rect, rect, paint);

        paint.setColor(Color.BLACK);
        // The stroke is centred on the circle's edge, so about half of these 15px fall outside the
        // canvas.
        paint.setStrokeWidth(15);
        // The gradient runs from black at the bottom-right corner to white at the top-left.
        final Shader shader = new LinearGradient(rect.width(), rect.height(), 0, 0, Color.BLACK, Color.WHITE, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, radius, radius, paint);

        return output;
    }

    /**
     * The result is cached even when the view is gone or rebound, so a later bind can reuse it. A
     * null result (bytes that do not decode) is not cached, since the cache takes no null.
     */
    @Override
    protected void onPostExecute(Bitmap pResult) {
        final ImageView image = imageRef.get();
        if (image != null && pResult != null) {
            if (image.getTag().equals(tag)) {
                // check tag to avoid loading an image that is already out of view
                // check is a task for the current view
                image.setImageBitmap(pResult);
            }
        }

        // put the result in cache
        if (pResult != null) BitmapCache.put(noteId, pResult);
    }

    @Override
    protected Bitmap doInBackground(final Object... args) {
        byte[] blob = (byte[]) args[0];
        // Written here and read in onPostExecute, which AsyncTask runs after this method
        // completes.
        noteId = (Long) args[1];
        Bitmap source = decodeSampled(blob, 200, 200);
        // Bytes that do not decode, such as a truncated image, give no bitmap and no thumbnail.
        if (source == null) return null;
        // OPTIONS_RECYCLE_INPUT recycles the sampled source once the crop is made, so source must
        // not be used after this call.
        return circleCrop(ThumbnailUtils.extractThumbnail(source, 200, 200,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
    }
}
