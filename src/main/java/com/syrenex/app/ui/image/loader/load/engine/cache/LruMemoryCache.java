/*
 * Caches decoded bitmaps by string key within a byte budget. It also holds the trim rule that
 * LruBitmapPool reuses.
 */
package com.syrenex.app.ui.image.loader.load.engine.cache;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, limited to maxSize bytes; the least recently used go first.
 */
public class LruMemoryCache extends LruCache<String, Bitmap> implements MemoryCache {

    public LruMemoryCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The bitmap's byte count is used so that maxSize is a limit in bytes, not a number of
        // entries.
        return value.getByteCount();
    }

    @Override
    public void clear() {
        evictAll();
    }

    /**
     * From TRIM_MEMORY_MODERATE (app in the background, likely to be killed) everything goes;
     * from TRIM_MEMORY_RUNNING_LOW (running low, or UI hidden) the cache shrinks to half;
     * TRIM_MEMORY_RUNNING_MODERATE keeps it.
     */
    @Override
    public void trimMemory(int level) {
        trim(this, level);
    }

    /**
     * Trim levels are compared as numbers, so any level at or above a threshold takes that branch.
     * A level below TRIM_MEMORY_RUNNING_LOW leaves the cache untouched.
     */
    static void trim(LruCache<?, ?> cache, int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            cache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            // For example, a 32 MB cache drops its least recently used bitmaps until it holds at
            // most 16 MB. maxSize itself is unchanged, so the cache can grow back later.
            cache.trimToSize(cache.maxSize() / 2);
        }
    }
}
