package com.syrenex.app.ui.image.loader.load.engine.cache;

/**
 * In-memory cache of decoded images.
 */
public interface MemoryCache {

    /**
     * Drops every entry.
     */
    void clear();

    /**
     * Drops entries as far as the trim level (ComponentCallbacks2.TRIM_MEMORY_*) asks.
     */
    void trimMemory(int level);
}
