/*
 * Stand-in for the outside storage paths library (served by no registry). The first commit named
 * the folder of generated thumbnail images twice (common.core.support.storage.AppStorage.dir and
 * app.common.core.storage.StoragePaths.getImageDir); this is the one name.
 */
package common.core.support.storage;

import java.io.File;

import com.fc.tjlib.base.AppContext;

public final class AppStorage {

    private AppStorage() {
    }

    /**
     * The image folder (files/image of the app), made when missing.
     */
    public static String dir() {
        File dir = new File(AppContext.get().getFilesDir(), "image");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
