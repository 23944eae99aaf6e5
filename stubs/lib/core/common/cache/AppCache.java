/*
 * Stand-in for the outside app cache library (served by no registry): the folder of the app's own
 * cached files (images the loader downloads, images prepared for sharing), counted and cleared as
 * the "other" cache. Its loadImage of the first commit is ImageLoader.loadImage.
 */
package lib.core.common.cache;

import java.io.File;

import com.fc.tjlib.base.AppContext;

public final class AppCache {

    private AppCache() {
    }

    /**
     * The cache folder (files/app_cache of the app), made when missing.
     */
    public static String dir() {
        File dir = new File(AppContext.get().getFilesDir(), "app_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
