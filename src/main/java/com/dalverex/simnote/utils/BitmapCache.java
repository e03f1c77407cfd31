/*
 * A process-wide bitmap cache: a lazily created single instance wraps an LruCache that counts
 * entries, keeping up to 1024 bitmaps under any key and dropping the least recently used; get
 * returns null for a missing key.
 */
package com.dalverex.simnote.utils;

import android.graphics.Bitmap;

public class BitmapCache {

    private static BitmapCache instance;
    private final androidx.collection.LruCache<Object, Object> cache = new androidx.collection.LruCache<>(1024);

    private BitmapCache() { }

    public static Bitmap get(Object key) {
        return (Bitmap) getInstance().getCache().get(key);
    }

    private static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache();
        return instance;
    }

    /**
     * Removes only an entry keyed by an equal Long.
     */
    public static void evict(long noteId) {
        getInstance().getCache().remove(noteId);
    }

    public static void put(Object key, Bitmap bitmap) {
        getInstance().getCache().put(key, bitmap);
    }

    private androidx.collection.LruCache<Object, Object> getCache() {
        return cache;
    }

}
