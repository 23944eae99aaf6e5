/*
 * Stand-in for the outside tjlib app loader's listener (served by no registry). AppLoaderManager
 * calls it on the main thread; the callbacks it fires are onQueueAdd (addTask), onStart,
 * onProgress, onInstallStart and onInstall (auto-install or install), onComplete, onError, onPause
 * (pause) and onRemove (remove). The others belong to states this stand-in has no use for and are
 * not fired.
 */
package com.fc.tjlib.apploader.listener;

import com.fc.tjlib.apploader.task.DownloadTask;

public interface DownloadListener {

    void onError(DownloadTask downloadTask, DownloadException exception);

    void onStart(DownloadTask downloadTask);

    void onComplete(DownloadTask downloadTask);

    void onCancel(DownloadTask downloadTask);

    void onInstallStart(DownloadTask downloadTask);

    void onInstall(DownloadTask downloadTask, String filePath);

    void onQueueOpen(DownloadTask downloadTask);

    void onWaiting(DownloadTask downloadTask);

    void onRemove(DownloadTask downloadTask);

    void onQueueAdd(DownloadTask downloadTask);

    void onPause(DownloadTask downloadTask);

    void onResume(DownloadTask downloadTask);

    void onNetworkChange(DownloadTask downloadTask);

    void onUpdate(DownloadTask downloadTask);

    void onAutoOpenChange(DownloadTask downloadTask);

    /**
     * Bytes written so far (current) of total; total is -1 when the server sends no length.
     */
    void onProgress(DownloadTask downloadTask, long total, long current);
}
