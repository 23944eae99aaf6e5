/*
 * Stand-in for the outside bitmap helper library (served by no registry). The first commit used it
 * under two names (lib.core.common.utils.BitmapUtils and base.common.core.util.BitmapUtils, whose
 * base64ToBitmap is decodeBase64 here); this is the one class.
 */
package lib.core.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import common.core.support.io.FileSaver;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Compresses the bitmap (quality 100) into the file at path, making its folder first.
     *
     * @return the path when the file was written, else null
     */
    public static String saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return bitmap.compress(format, 100, out) ? FileSaver.saveBytes(path, out.toByteArray()) : null;
    }

    /**
     * Decodes Base64 image data (the part after the comma of a data: URI).
     *
     * @return the bitmap, or null when the data is not Base64 or not an image
     */
    public static Bitmap decodeBase64(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
