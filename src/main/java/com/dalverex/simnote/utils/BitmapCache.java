package com.dalverex.simnote.utils;

import android.graphics.Bitmap;

/**
 * Process-wide bitmap store reached only through static methods. The single instance is created on
 * first use.
 */
public class BitmapCache {

    private static BitmapCache instance;
    private final a.e.g<Object, Object> cache = new a.e.g<>(1024);

    private BitmapCache() { }

    public static Bitmap get(Object key) {
        return (Bitmap) getInstance().getCache().b(key);
    }

    private static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache();
        return instance;
    }

    public static void evict(long byteCount) {
        getInstance().getCache().c(byteCount);
    }

    public static void put(Object key, Bitmap bitmap) {
        getInstance().getCache().a(key, bitmap);
    }

    private a.e.g<Object, Object> getCache() {
        return cache;
    }

}
