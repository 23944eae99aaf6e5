/*
 * Three levels, each holding a scale factor: LOW 0.5, NORMAL 1 and HIGH 1.5.
 */
package com.syrenex.app.ui.memory;

public enum MemoryLevel {
    LOW(0.5f), NORMAL(1f), HIGH(1.5f);

    private final float scale;

    MemoryLevel(float scale) {
        this.scale = scale;
    }

}
