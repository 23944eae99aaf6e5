/*
 * Stand-in for the outside image loader's GIF listener (served by no registry; the first commit
 * imported it from base.common.core.image.listener). ImageLoader.loadGif calls it on the main
 * thread with the GIF's bytes.
 */
package lib.common.core.image.listener;

import android.view.View;

public interface GifLoadListener {

    /**
     * The GIF could not be read.
     */
    void onLoadFailed(String key, View view, String reason);

    /**
     * The GIF's bytes, as downloaded or read.
     */
    void onLoadComplete(String key, View view, byte[] data);
}
