package com.android.Mobi.fmutils.cache;

/**
 * The platform's LruCache under the name this package uses (BitmapImageCache).
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
