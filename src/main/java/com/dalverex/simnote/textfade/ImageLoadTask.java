/*
 * Decodes picture bytes off the UI thread through BitmapLoader. It shows the bitmap only if the
 * view still carries the tag passed in, so a view reused for another item keeps its own picture.
 */
package com.dalverex.simnote.textfade;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.dalverex.simnote.utils.BitmapLoader;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
    private final WeakReference<ImageView> imageRef;
    private final String tag;

    public ImageLoadTask(ImageView view, String tag) {
        this.imageRef = new WeakReference<>(view);
        this.tag = tag;
    }

    @Override
    protected Bitmap doInBackground(Object... args) {
        ImageView view = imageRef.get();
        // args[0] must be a byte array or null. A null array, like a collected view, yields no
        // bitmap and leaves the view unchanged.
        byte[] blob = (byte[]) args[0];
        if (view == null || blob == null) return null;

        return BitmapLoader.decodeForScreen(view.getContext(), blob, 3);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView view = imageRef.get();
        if (view != null && result != null && view.getTag().equals(tag)) {
            view.setImageBitmap(result);
            view.setVisibility(View.VISIBLE);
        }
    }
}
