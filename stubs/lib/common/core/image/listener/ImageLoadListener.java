/*
 * Stand-in for the outside image loader's listener (served by no registry). The first commit had
 * three of them (lib.common.core.image.listener, base.common.core.image.listener and
 * lib.core.common.cache.listener); this is the one. ImageLoader calls it on the main thread.
 */
package lib.common.core.image.listener;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    /**
     * The image could not be read or decoded.
     *
     * @param key    the url or path that was asked for
     * @param view   the view given to the loader (may be null)
     * @param reason what went wrong
     */
    void onLoadFailed(String key, View view, String reason);

    /**
     * The image is decoded.
     *
     * @param key    the url or path that was asked for
     * @param view   the view given to the loader (may be null)
     * @param bitmap the decoded image
     */
    void onLoadComplete(String key, View view, Bitmap bitmap);
}
