/*
 * Frees the image loader's reusable byte buffers when memory is needed.
 */
package com.syrenex.app.ui.image.loader.util;

import com.syrenex.app.ui.memory.MemoryManager;

/**
 * Scratch memory of the image loader.
 */
public class CacheUtil {

    /**
     * The constructor is private, so the class offers only static calls.
     */
    private CacheUtil() {
    }

    /**
     * Empties the byte-array pools; any trim or low-memory call does it, since they only hold
     * buffers for the next decode.
     */
    public static void clearCaches() {
        // Both pools are emptied, the default one and the overflow one, which MemoryManager holds
        // as shared instances.
        MemoryManager.getInstance().getPool().evictAll();
        MemoryManager.getInstance().getOverflowPool().evictAll();
    }
}
