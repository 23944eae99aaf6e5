/*
 * Stand-in for the outside tjlib app loader's storage (served by no registry): the folder the
 * download manager (AppLoaderManager) writes APKs into, counted and cleared as the APK cache.
 */
package com.fc.tjlib.apploader;

import java.io.File;

import com.fc.tjlib.base.AppContext;

public final class ApkStorage {

    private ApkStorage() {
    }

    /**
     * The APK folder (files/apk of the app), made when missing.
     */
    public static String dir() {
        File dir = new File(AppContext.get().getFilesDir(), "apk");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
