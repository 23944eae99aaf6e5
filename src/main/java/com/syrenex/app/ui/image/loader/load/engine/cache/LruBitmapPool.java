/*
 * Keeps decoded bitmaps for reuse within a byte budget, and frees the memory of those the budget
 * pushes out.
 */
package com.syrenex.app.ui.image.loader.load.engine.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Reusable bitmaps, each its own key, limited to maxSize bytes. An evicted bitmap is recycled; one
 * taken out with remove() is handed back as it is.
 */
public class LruBitmapPool extends LruCache<Bitmap, Bitmap> implements BitmapPool {

    public LruBitmapPool(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Bitmap key, Bitmap value) {
        // Sizes are counted in bytes to match the limit given to the constructor. For example, a
        // 100x100 ARGB_8888 bitmap counts 40,000.
        return value.getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, Bitmap key, Bitmap oldValue, Bitmap newValue) {
        // Only an eviction recycles the bitmap. A bitmap taken out with remove() or replaced by
        // put() may still be in use by the caller, so it is left intact.
        if (evicted) {
            oldValue.recycle();
        }
    }

    @Override
    public void clear() {
        evictAll();
    }

    /**
     * Same steps as LruMemoryCache: all from TRIM_MEMORY_MODERATE, half from
     * TRIM_MEMORY_RUNNING_LOW.
     */
    @Override
    public void trimMemory(int level) {
        LruMemoryCache.trim(this, level);
    }
}
