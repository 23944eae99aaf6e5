/*
 * Stand-in for the outside tjlib app loader's task (served by no registry): one APK to download
 * from its URL into ApkStorage.dir(), run by AppLoaderManager.
 */
package com.fc.tjlib.apploader.task;

import java.io.File;

import com.fc.tjlib.apploader.ApkStorage;

import lib.core.common.tools.Md5Utils;

public class DownloadTask {

    private final String url;
    private String packageName;
    private boolean autoInstall;

    public DownloadTask(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    /**
     * With auto-install on, the installer is opened for the APK once it is downloaded.
     */
    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    /**
     * The APK file: ApkStorage.dir() + "/" + md5(url) + ".apk".
     */
    public String getFilePath() {
        return new File(ApkStorage.dir(), Md5Utils.md5(url) + ".apk").getAbsolutePath();
    }
}
