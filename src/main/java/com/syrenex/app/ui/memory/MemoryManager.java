/*
 * Keeps one shared set of image loader memory structures: a memory cache, a bitmap pool and two
 * array pools, sized from an ImageCache built on the app context. As ComponentCallbacks2, it
 * responds to system low-memory and trim signals. Both responses first clear the CacheUtil caches,
 * then clear or trim the memory cache and bitmap pool. The array pools are never cleared or
 * trimmed here.
 */
package com.syrenex.app.ui.memory;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.syrenex.app.ui.image.loader.load.engine.cache.BitmapPool;
import com.syrenex.app.ui.image.loader.load.engine.cache.LruBitmapPool;
import com.syrenex.app.ui.image.loader.load.engine.cache.LruMemoryCache;
import com.syrenex.app.ui.image.loader.load.engine.cache.MemoryCache;
import com.syrenex.app.ui.image.loader.load.engine.cache.WeakMemoryCache;
import com.syrenex.app.ui.image.loader.load.engine.pool.ArrayPool;
import com.syrenex.app.ui.image.loader.load.engine.size.ImageCache;
import com.syrenex.app.ui.image.loader.util.CacheUtil;
import com.fc.tjlib.base.AppContext;

public class MemoryManager implements ComponentCallbacks2 {

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile MemoryManager instance;
    private MemoryCache memoryCache;
    private BitmapPool bitmapPool;
    private ArrayPool pool;
    private ArrayPool overflowPool;
    private ImageCache imageCache;
    private MemoryLevel level = MemoryLevel.NORMAL;

    @NonNull
    public static MemoryManager getInstance() {
        // Double-checked locking: only the first callers take the lock, and at most one instance
        // is built.
        if (instance == null) {
            synchronized (MemoryManager.class) {
                if (instance == null) {
                    instance = new MemoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Built from AppContext.get() on the first getInstance call.
     */
    private MemoryManager() {
        if (null == imageCache) {
            imageCache = new ImageCache.Builder(AppContext.get()).build();
        }
        if (null == memoryCache) {
            int cacheSize = imageCache.getCacheSize();
            // A positive size gives an LRU cache of that size. Zero or a negative size gives a
            // weak-reference cache, so for example 0 yields WeakMemoryCache.
            if (cacheSize > 0) {
                memoryCache = new LruMemoryCache(cacheSize);
            } else {
                memoryCache = new WeakMemoryCache();
            }
        }
        if (null == bitmapPool) {
            // The pool size also comes from ImageCache, separate from the cache size.
            bitmapPool = new LruBitmapPool(imageCache.getPoolSize());
        }
        if (null == pool) {
            pool = ArrayPool.createDefault();
        }
        if (null == overflowPool) {
            overflowPool = ArrayPool.createOverflow();
        }
    }

    public void clearMemory() {
        CacheUtil.clearCaches();
        memoryCache.clear();
        bitmapPool.clear();
    }

    public ArrayPool getOverflowPool() {
        return overflowPool;
    }

    @NonNull
    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    @NonNull
    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public ArrayPool getPool() {
        return pool;
    }

    /**
     * Passes the system trim level on to the cache and pool, which decide how much to drop.
     */
    public void trimMemory(int level) {
        CacheUtil.clearCaches();
        memoryCache.trimMemory(level);
        bitmapPool.trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        trimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

}
