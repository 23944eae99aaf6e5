/*
 * Holds the file path and basic facts of one picked or captured media file. Identity depends on
 * the path alone.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.text.TextUtils;

/**
 * One image or video of the device's media. Two items are equal when they name the same file, so
 * the selection recognises an item read again.
 */
public class ImageItem {

    /**
     * This is the file path from MediaStore or the camera's output path. It is the only field
     * equals and hashCode look at.
     */
    public String path;

    /**
     * Width in pixels, from MediaStore or from the decoded bounds of a new photo. It stays 0 for a
     * captured video.
     */
    public int width;

    public int height;

    /**
     * Rotation in degrees that the image needs to show upright.
     */
    public int orientation;

    /**
     * Length of a video in milliseconds; 0 for images.
     */
    public long duration;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        // TextUtils.equals treats two null paths as equal. This matches hashCode returning 0 for a
        // null path.
        return TextUtils.equals(path, ((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
