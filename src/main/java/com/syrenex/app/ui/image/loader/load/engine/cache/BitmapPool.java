package com.syrenex.app.ui.image.loader.load.engine.cache;

/**
 * Bitmaps kept for reuse as decode targets.
 */
public interface BitmapPool {

    /**
     * Drops every pooled bitmap.
     */
    void clear();

    /**
     * Drops bitmaps as far as the trim level (ComponentCallbacks2.TRIM_MEMORY_*) asks.
     */
    void trimMemory(int level);
}
