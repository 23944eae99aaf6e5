/*
 * Maps string keys to bitmaps through weak references, so the cache itself never keeps a bitmap
 * alive.
 */
package com.syrenex.app.ui.image.loader.load.engine.cache;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bitmaps by key, held weakly: an entry lives only as long as someone else uses its bitmap. Used
 * when no cache size is configured.
 */
public class WeakMemoryCache implements MemoryCache {

    /**
     * Keys are held strongly and only bitmaps weakly. A collected bitmap therefore leaves its key
     * mapped to an empty reference until trimMemory removes it.
     */
    private final Map<String, WeakReference<Bitmap>> entries = new HashMap<>();

    @Override
    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Any trim drops the entries whose bitmaps are already collected.
     */
    @Override
    public synchronized void trimMemory(int level) {
        // Removing through the iterator is what allows entries to be dropped during the loop. The
        // synchronized method keeps clear() out while the loop runs.
        Iterator<WeakReference<Bitmap>> it = entries.values().iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
