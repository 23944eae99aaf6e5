/*
 * Derives the byte sizes of the image memory cache and the bitmap pool from the app's memory
 * class. The values are fixed once build() has run.
 */
package com.syrenex.app.ui.image.loader.load.engine.size;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sizes of the image memory cache and bitmap pool, from the memory the system grants the app.
 */
public class ImageCache {

    private final int cacheSize;
    private final int poolSize;

    /**
     * The builder's values are copied, so later changes to the builder do not reach a built
     * ImageCache.
     */
    private ImageCache(Builder builder) {
        this.cacheSize = builder.cacheSize;
        this.poolSize = builder.poolSize;
    }

    /**
     * Bytes for the memory cache.
     */
    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Bytes for the bitmap pool.
     */
    public int getPoolSize() {
        return poolSize;
    }

    /**
     * All the arithmetic happens in the constructor; build() only copies the results.
     */
    public static class Builder {
        private int cacheSize;
        private int poolSize;

        /**
         * The cache gets an eighth of the app's memory class, the pool half as much. E.g. a 256 MB
         * memory class gives a 32 MB cache and a 16 MB pool.
         */
        public Builder(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass is in MB, so it is converted to bytes here. For example, 256 becomes
            // 268,435,456 bytes.
            int appBytes = am.getMemoryClass() * 1024 * 1024;
            cacheSize = appBytes / 8;
            poolSize = cacheSize / 2;
        }

        public ImageCache build() {
            return new ImageCache(this);
        }
    }
}
