/*
 * Stand-in for the outside tjlib app loader (served by no registry): a download manager for APKs.
 * Each started task downloads its URL with HttpURLConnection on a background thread into
 * DownloadTask.getFilePath() (in ApkStorage.dir()); listeners are called on the main thread with
 * the progress, the completion or the error. With auto-install on, a finished APK is handed to
 * the installer (ACTION_VIEW through the FileProvider <package>.fileprovider) before onComplete.
 * A paused task keeps no partial file: started again, it downloads from the beginning.
 */
package com.fc.tjlib.apploader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.fc.tjlib.apploader.listener.DownloadException;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLoaderManager {

    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /** Tasks by URL; a task added again for the same URL replaces the earlier one. */
    private static final Map<String, DownloadTask> tasks = new HashMap<>();

    /** The running download of each URL. */
    private static final Map<String, Download> downloads = new HashMap<>();

    private AppLoaderManager() {
    }

    public static void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Queues the task under its URL (onQueueAdd); it downloads once started.
     */
    public static void addTask(DownloadTask task) {
        synchronized (AppLoaderManager.class) {
            tasks.put(task.getUrl(), task);
        }
        for (DownloadListener listener : listeners) {
            listener.onQueueAdd(task);
        }
    }

    /**
     * Starts downloading the task of this URL, unless it is already downloading.
     */
    public static synchronized void start(String url) {
        DownloadTask task = tasks.get(url);
        Download running = downloads.get(url);
        if (task == null || (running != null && !running.finished)) {
            return;
        }
        Download download = new Download(task);
        downloads.put(url, download);
        download.start();
    }

    /**
     * Cancels the task's running download (it reports nothing more), then downloads it again from
     * the start.
     */
    public static void restart(String url) {
        synchronized (AppLoaderManager.class) {
            Download running = downloads.remove(url);
            if (running != null) {
                running.cancelled = true;
            }
        }
        start(url);
    }

    /**
     * Whether the task of this URL is downloading now.
     */
    public static synchronized boolean isDownloading(String url) {
        Download running = downloads.get(url);
        return running != null && !running.finished;
    }

    /**
     * Stops the task's running download (onPause); the task stays queued for start.
     */
    public static void pause(String url) {
        final DownloadTask task;
        synchronized (AppLoaderManager.class) {
            Download running = downloads.remove(url);
            if (running == null || running.finished) {
                return;
            }
            running.cancelled = true;
            task = running.task;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onPause(task);
                }
            }
        });
    }

    /**
     * Drops the task of this URL: stops its download and deletes its file (onRemove). May be
     * called off the main thread.
     */
    public static void remove(String url) {
        final DownloadTask task;
        synchronized (AppLoaderManager.class) {
            task = tasks.remove(url);
            Download running = downloads.remove(url);
            if (running != null) {
                running.cancelled = true;
            }
        }
        if (task == null) {
            return;
        }
        new File(task.getFilePath()).delete();
        post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onRemove(task);
                }
            }
        });
    }

    /**
     * Opens the installer for the task's downloaded APK.
     */
    public static void install(DownloadTask task) {
        install(task, new File(task.getFilePath()));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Opens the installer for the APK: onInstallStart, the ACTION_VIEW intent, onInstall.
     */
    private static void install(DownloadTask task, File apk) {
        for (DownloadListener listener : listeners) {
            listener.onInstallStart(task);
        }
        Context context = AppContext.get();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        for (DownloadListener listener : listeners) {
            listener.onInstall(task, apk.getAbsolutePath());
        }
    }

    /** One download of a task on its own thread. */
    private static final class Download extends Thread {
        private final DownloadTask task;
        volatile boolean cancelled;
        volatile boolean finished;

        Download(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            report(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : listeners) {
                        listener.onStart(task);
                    }
                }
            });
            final File file = new File(task.getFilePath());
            // Each download writes its own part file, so a dropped one never touches the file of
            // the download that replaced it.
            File part = new File(file.getPath() + "." + getId() + ".part");
            try {
                fetch(part);
                if (!cancelled) {
                    file.delete();
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                }
            } catch (final IOException e) {
                part.delete();
                finished = true;
                report(new Runnable() {
                    @Override
                    public void run() {
                        DownloadException exception = new DownloadException(String.valueOf(e.getMessage()), e);
                        for (DownloadListener listener : listeners) {
                            listener.onError(task, exception);
                        }
                    }
                });
                return;
            }
            finished = true;
            if (cancelled) {
                part.delete();
                return;
            }
            report(new Runnable() {
                @Override
                public void run() {
                    if (task.isAutoInstall()) {
                        try {
                            install(task, file);
                        } catch (Exception e) {
                            DownloadException exception = new DownloadException("install: " + e.getMessage(), e);
                            for (DownloadListener listener : listeners) {
                                listener.onError(task, exception);
                            }
                            return;
                        }
                    }
                    for (DownloadListener listener : listeners) {
                        listener.onComplete(task);
                    }
                }
            });
        }

        /**
         * Writes the URL's body into file, reporting progress each time the percentage moves.
         * Stops early, without error, once cancelled.
         */
        private void fetch(File file) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + ": " + task.getUrl());
                }
                final long total = conn.getContentLengthLong();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    int lastPercent = -1;
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        int percent = total > 0 ? (int) (current * 100 / total) : -1;
                        if (percent != lastPercent || total <= 0) {
                            lastPercent = percent;
                            final long done = current;
                            report(new Runnable() {
                                @Override
                                public void run() {
                                    for (DownloadListener listener : listeners) {
                                        listener.onProgress(task, total, done);
                                    }
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        }

        /** Runs the callback on the main thread unless this download was dropped meanwhile. */
        private void report(final Runnable callback) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.run();
                    }
                }
            });
        }
    }
}
