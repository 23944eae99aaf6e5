/*
 * Pools byte buffers within a byte budget, and offers exactly two fixed sizes: a default pool and
 * a smaller overflow pool.
 */
package com.syrenex.app.ui.image.loader.load.engine.pool;

import android.util.LruCache;

/**
 * Byte arrays kept for reuse as decode and stream buffers, each its own key, limited to maxSize
 * bytes.
 */
public class ArrayPool extends LruCache<byte[], byte[]> {

    /**
     * 4 MB, the buffers of ordinary decodes.
     */
    private static final int DEFAULT_SIZE = 4 * 1024 * 1024;

    /**
     * 1 MB, for buffers asked for while the default pool is in use.
     */
    private static final int OVERFLOW_SIZE = 1024 * 1024;

    /**
     * The constructor is private, so pools come only from the two factories below.
     */
    private ArrayPool(int maxSize) {
        super(maxSize);
    }

    public static ArrayPool createDefault() {
        return new ArrayPool(DEFAULT_SIZE);
    }

    public static ArrayPool createOverflow() {
        return new ArrayPool(OVERFLOW_SIZE);
    }

    @Override
    protected int sizeOf(byte[] key, byte[] value) {
        // The array length is counted, so the limit is in bytes. For example, the default pool
        // holds at most four 1 MB buffers.
        return value.length;
    }
}
