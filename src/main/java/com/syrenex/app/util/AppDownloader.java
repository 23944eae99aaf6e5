/*
 * Downloads an app package through AppLoaderManager with auto-install on, under a progress dialog
 * that cannot be cancelled, from a lazily created singleton. start stores the activity, URL and
 * dialog text, then startDownload registers the shared listener, queues and starts the task, and
 * shows the dialog. The inner listener turns progress into a percentage. On error or completion it
 * releases the listener and dialog; an error opens a retry dialog that calls startDownload again.
 * exitOnComplete makes completion, and cancelling from the retry dialog, call the activity's exit.
 */
package com.syrenex.app.util;

import com.fc.tjlib.apploader.AppLoaderManager;
import com.fc.tjlib.apploader.listener.DownloadException;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.AppUpdateDialog;
import com.syrenex.app.ui.view.dialog.ButtonDialog;

/**
 * 下载管理
 */
public class AppDownloader {
    private BaseActivity activity;
    private AppUpdateDialog progressDialog;
    private UpdateDownloadListener listener;

    private String downloadUrl;
    private String dialogTitle;
    private String dialogContent;
    private String dialogVersion;
    private String dialogSize;
    /**
     * When true, a finished download exits the app, and the retry dialog's cancel button exits
     * instead of dismissing.
     */
    private boolean exitOnComplete;

    /**
     * Created on the first getInstance call and kept for the life of the process, so all fields
     * carry over between start calls.
     */
    private static AppDownloader instance;

    private AppDownloader() {
    }

    public static AppDownloader getInstance() {
        if (instance == null) {
            synchronized (AppDownloader.class) {
                if (instance == null) {
                    instance = new AppDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Removing the listener stops further callbacks for this attempt; startDownload adds the same
     * listener again on retry.
     */
    private void release() {
        AppLoaderManager.removeListener(this.listener);
        if (this.progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Only onError, onComplete and onProgress act; every other callback is ignored.
     */
    private class UpdateDownloadListener implements DownloadListener {
        @Override
        public void onError(DownloadTask downloadTask, DownloadException exception) {
            // Release runs before the retry dialog, so the failed attempt's progress dialog is
            // gone before the retry creates a new one.
            release();
            showRetryDialog();
        }

        @Override
        public void onStart(DownloadTask downloadTask) {
        }

        @Override
        public void onComplete(DownloadTask downloadTask) {
            // 下载成功
            release();

            if (exitOnComplete) {
                activity.onAppExit();
            }
        }

        @Override
        public void onCancel(DownloadTask downloadTask) {
        }

        @Override
        public void onInstallStart(DownloadTask downloadTask) {
        }

        @Override
        public void onInstall(DownloadTask downloadTask, String filePath) {
        }

        @Override
        public void onQueueOpen(DownloadTask downloadTask) {
        }

        @Override
        public void onWaiting(DownloadTask downloadTask) {
        }

        @Override
        public void onRemove(DownloadTask downloadTask) {
        }

        @Override
        public void onQueueAdd(DownloadTask downloadTask) {
        }

        @Override
        public void onPause(DownloadTask downloadTask) {
        }

        @Override
        public void onResume(DownloadTask downloadTask) {
        }

        @Override
        public void onNetworkChange(DownloadTask downloadTask) {
        }

        @Override
        public void onUpdate(DownloadTask downloadTask) {
        }

        @Override
        public void onAutoOpenChange(DownloadTask downloadTask) {
        }

        @Override
        public void onProgress(DownloadTask downloadTask, long total, long current) {
            // 下载进度改变
            // Integer percent for the dialog. A total of 0 or less shows 0, which avoids dividing
            // by zero. Example: 512 of 2048 gives 25.
            int percent = total > 0L ? (int) ((current * 1.0 / total) * 100) : 0;
            updateProgress(percent);
        }
    }

    /**
     * One listener object is reused across start calls, so AppLoaderManager adds and removes the
     * same instance.
     */
    private void ensureListener() {
        if (this.listener == null) {
            this.listener = new UpdateDownloadListener();
        }
    }

    /**
     * The left button ("继续下载") starts over with a new task and a new progress dialog. The right
     * button ("取消") only dismisses, or exits the app when exitOnComplete is set.
     */
    private void showRetryDialog() {
        ButtonDialog dialog = new ButtonDialog(this.activity, 2);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onRightClick() {
                if (!exitOnComplete) {
                    dialog.cancel();
                } else {
                    activity.onAppExit();
                }
            }

            @Override
            public void onLeftClick() {
                dialog.cancel();
                startDownload();
            }
        });
        dialog.setTitle("");
        dialog.setMessage("可能因网络问题导致下载失败，请检查网络后选择继续下载");

        dialog.setFirstButtonText("继续下载");
        dialog.setSecondButtonText("取消");
        dialog.show();
    }

    private void updateProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * The listener is added before the task is queued and started so that early callbacks reach
     * it. It relies on ensureListener having run, which start does first.
     */
    private void startDownload() {
        DownloadTask task = new DownloadTask(this.downloadUrl);
        task.setPackageName(this.activity.getPackageName());
        task.setAutoInstall(true);
        AppLoaderManager.addListener(this.listener); // 监听器
        AppLoaderManager.addTask(task);
        AppLoaderManager.start(this.downloadUrl);

        // Each call replaces progressDialog, and updateProgress then drives the new one.
        this.progressDialog = new AppUpdateDialog(this.activity);
        // onConfirm restarts the same URL in the loader without a new task or dialog, unlike the
        // retry dialog.
        this.progressDialog.setUpdateInfo(dialogTitle, dialogContent, dialogVersion, dialogSize, exitOnComplete, new DialogClickListener() {
            @Override
            public void onClose() {
                AppDownloader.this.progressDialog.cancel();
            }

            @Override
            public void onConfirm() {
                AppDownloader.this.progressDialog.resetDownloadState();
                AppLoaderManager.restart(AppDownloader.this.downloadUrl);
            }
        });
        // With both cancel paths disabled, the dialog's own close callback is the only way to
        // dismiss it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    public void start(BaseActivity activity, String downloadUrl, String dialogTitle, String dialogContent, String dialogVersion, String dialogSize, boolean exitOnComplete) {
        ensureListener();

        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.dialogTitle = dialogTitle;
        this.dialogContent = dialogContent;
        this.dialogVersion = dialogVersion;
        this.dialogSize = dialogSize;
        this.exitOnComplete = exitOnComplete;

        startDownload();
    }
}
