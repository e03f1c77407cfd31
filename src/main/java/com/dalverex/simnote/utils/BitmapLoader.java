package com.dalverex.simnote.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

    /**
     * Picks the largest power-of-two sample size whose halved result still exceeds both requested
     * sides. Example: a 4000x3000 image with a 540x960 request gives 2, which decodes to
     * 2000x1500.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth)
                sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * دیکد کردن و بازطراحی بایت تصاویر برای نمایش روی صفحه
     * @param context محتوای برنامه
     * @param data داده بایت تصویر
     * @param divide مقدار تقسیم حجم تصویر
     * @return بازگشت پیت مپ تصویر بازطراحی شده
     */
    public static Bitmap decodeForScreen(Context context, byte[] data, int divide) {
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // divide must be non-zero. Larger values shrink the target size and raise the sample size.
        options.inSampleSize = calculateSampleSize(options, width / divide, height / divide);
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four and drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * دیکد کردن و بازطراحی بایت تصاویر برای نمایش روی صفحه
     * @param data داده بایت تصویر
     * @param width پهنای مورد نظر
     * @param height ارتفاع مورد نظر
     * @param divide مقدار تقسیم حجم تصویر
     * @return بازگشت پیت مپ تصویر بازطراحی شده
     */
    public static Bitmap decodeSampled(byte[] data, int width, int height, int divide) {
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Same two-pass decode as decodeForScreen, but against the caller's size instead of the
        // screen size.
        options.inSampleSize = calculateSampleSize(options, width / divide, height / divide);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

}
