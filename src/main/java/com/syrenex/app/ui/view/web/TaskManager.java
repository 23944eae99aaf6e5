/*
 * Singleton that links the page's app tasks to the download manager. checkTaskState registers a
 * task by id and pushes its state to the page, and operateTask moves a task on according to its
 * current state. A listener added once, in the constructor, turns download events into fresh state
 * reports for every task that shares the download's URL. Only pause and failure are stored:
 * getTaskState works out the rest each time, in this order: installed, downloading, paused or
 * failed, file present, nothing. tasks and stops are guarded by the instance lock, and calls into
 * the page happen outside it.
 */
package com.syrenex.app.ui.view.web;

import com.fc.tjlib.apploader.AppLoaderManager;
import com.fc.tjlib.apploader.listener.DownloadException;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.syrenex.app.data.model.tagTaskInfo;
import com.syrenex.app.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.core.common.system.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App tasks of the page: each task {id, url, pkg} is an APK that the download manager
 * (com.fc.tjlib.apploader) fetches and the package manager installs and opens. Tasks are kept
 * by id once the page asks to follow them.
 * <p>
 * Task states, as the page gets them (natGetTaskState replies {"state":code}; a followed task's
 * changes reach the page's "wapTaskState" as {"id","url","state"}, with "progress" in percent
 * while it downloads):
 * <ul>
 *     <li>-1: unknown, the app has not seen the task (no natCheckTaskState for this id and url)</li>
 *     <li>0: not downloaded</li>
 *     <li>1: downloading</li>
 *     <li>2: paused</li>
 *     <li>3: downloaded, not installed</li>
 *     <li>4: installed</li>
 *     <li>5: the download failed</li>
 * </ul>
 */
public class TaskManager {

    /**
     * The page reads these numbers, so their values are part of the bridge.
     */
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_NONE = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_DOWNLOADED = 3;
    private static final int STATE_INSTALLED = 4;
    private static final int STATE_FAILED = 5;

    /**
     * Created on first use under the class lock; that single construction is also the only place
     * the download listener is added.
     */
    private static TaskManager instance;

    /**
     * Followed tasks by id.
     */
    private final Map<String, tagTaskInfo> tasks = new HashMap<>();

    /**
     * Paused and failed tasks by id: states the download manager does not keep.
     */
    private final Map<String, Integer> stops = new HashMap<>();

    /**
     * Taken from the latest checkTaskState; each call replaces them, so reports and app launches
     * use the most recent page and activity.
     */
    private BaseActivity activity;
    private WebBridgeController controller;

    private TaskManager() {
        // Events arrive for every download the manager runs; report keeps only those whose URL
        // matches a followed task.
        AppLoaderManager.addListener(new TaskListener());
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Starts following the task and reports its state changes to the page through controller,
     * beginning with its state now.
     */
    public void checkTaskState(BaseActivity activity, WebBridgeController controller, tagTaskInfo taskInfo) {
        this.activity = activity;
        this.controller = controller;
        synchronized (this) {
            // A second check with the same id replaces the earlier task, URL included.
            tasks.put(taskInfo.id, taskInfo);
        }
        // -1 sends the state without progress, even while downloading.
        report(taskInfo, -1);
    }

    /**
     * State code of the task with this id and url.
     */
    public synchronized int getTaskState(String id, String url) {
        // Matching uses both id and URL, so a known id with a different URL counts as unknown.
        tagTaskInfo task = find(id, url);
        if (task == null) {
            return STATE_UNKNOWN;
        }
        // Installed outranks every other state, so a task reports 4 even while its file or a stop
        // mark remains.
        if (AppUtil.isInstalled(task.pkg)) {
            return STATE_INSTALLED;
        }
        // Checked before stops, so a running download reports 1 even if an old mark says paused or
        // failed.
        if (AppLoaderManager.isDownloading(url)) {
            return STATE_DOWNLOADING;
        }
        Integer stop = stops.get(id);
        if (stop != null) {
            return stop;
        }
        // Otherwise the state depends on the file at the path the DownloadTask builds for this
        // URL: present gives 3, absent gives 0.
        return new File(downloadTask(task).getFilePath()).exists() ? STATE_DOWNLOADED : STATE_NONE;
    }

    /**
     * Moves the task on by its state: start, pause, resume, install or open.
     */
    public void operateTask(String id, String url) {
        tagTaskInfo task;
        synchronized (this) {
            // Looked up once. For a task that is not followed, getTaskState gives -1 and the
            // default branch leaves it alone.
            task = find(id, url);
        }
        switch (getTaskState(id, url)) {
            case STATE_NONE:
            case STATE_PAUSED:
            case STATE_FAILED:
                synchronized (this) {
                    // Dropping the mark first lets the state after starting come from the download
                    // manager rather than the old pause or failure.
                    stops.remove(id);
                }
                // A fresh DownloadTask with the same URL and package is added, and start then acts
                // by URL.
                AppLoaderManager.addTask(downloadTask(task));
                AppLoaderManager.start(url);
                break;
            case STATE_DOWNLOADING:
                synchronized (this) {
                    // Marked before pausing, so once the URL stops counting as downloading, the
                    // state reads 2 rather than 3 or 0.
                    stops.put(id, STATE_PAUSED);
                }
                AppLoaderManager.pause(url);
                break;
            case STATE_DOWNLOADED:
                AppLoaderManager.install(downloadTask(task));
                break;
            case STATE_INSTALLED:
                // Uses the activity from the latest checkTaskState.
                AppUtil.openApp(activity, task.pkg);
                break;
            default:
                break;
        }
    }

    /**
     * Stops the task: the download manager drops its download and its file; it stays followed.
     */
    public void stopTask(String id, String url) {
        synchronized (this) {
            if (find(id, url) == null) {
                return;
            }
            // Without the mark, the state falls back to the download manager and the file.
            stops.remove(id);
        }
        AppLoaderManager.remove(url);
    }

    /**
     * Drops every followed task, before the APK folder is deleted.
     */
    public synchronized void clearApkTasks() {
        // Each download is removed before its task is forgotten; later events then match no
        // followed task and report nothing.
        for (tagTaskInfo task : tasks.values()) {
            AppLoaderManager.remove(task.url);
        }
        tasks.clear();
        stops.clear();
    }

    private tagTaskInfo find(String id, String url) {
        tagTaskInfo task = tasks.get(id);
        // A stored task counts only when its URL matches too.
        return task != null && task.url.equals(url) ? task : null;
    }

    private DownloadTask downloadTask(tagTaskInfo task) {
        // Built anew on each call, with only the URL and package set on it.
        DownloadTask downloadTask = new DownloadTask(task.url);
        downloadTask.setPackageName(task.pkg);
        return downloadTask;
    }

    /**
     * Sends the task's state to the page; progress (percent) goes with it while it downloads,
     * unless it is -1.
     */
    private void report(tagTaskInfo task, int progress) {
        // The state is computed afresh at report time rather than taken from the event, so the
        // page gets install, download and stop marks combined.
        int state = getTaskState(task.id, task.url);
        JSONObject object = new JSONObject();
        try {
            object.put("id", task.id);
            object.put("url", task.url);
            object.put("state", state);
            // Progress goes only with state 1; after a pause or completion it is left out even if
            // a number was passed.
            if (state == STATE_DOWNLOADING && progress >= 0) {
                object.put("progress", progress);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a controller, that is before any checkTaskState, nothing is sent.
        if (controller != null) {
            controller.callWeb("wapTaskState", object.toString());
        }
    }

    /**
     * Reports every followed task of the download's URL.
     */
    private void report(DownloadTask downloadTask, int progress) {
        // Matching tasks are copied under the lock and reported after it, so the page is called
        // without the lock held.
        List<tagTaskInfo> followed = new ArrayList<>();
        synchronized (this) {
            for (tagTaskInfo task : tasks.values()) {
                if (task.url.equals(downloadTask.getUrl())) {
                    followed.add(task);
                }
            }
        }
        for (tagTaskInfo task : followed) {
            report(task, progress);
        }
    }

    private class TaskListener implements DownloadListener {
        @Override
        public void onError(DownloadTask downloadTask, DownloadException exception) {
            // Several ids can share one URL, and each of them gets the failed mark.
            synchronized (TaskManager.this) {
                for (tagTaskInfo task : tasks.values()) {
                    if (task.url.equals(downloadTask.getUrl())) {
                        stops.put(task.id, STATE_FAILED);
                    }
                }
            }
            report(downloadTask, -1);
        }

        @Override
        public void onStart(DownloadTask downloadTask) {
            // A start is reported with progress 0.
            report(downloadTask, 0);
        }

        @Override
        public void onComplete(DownloadTask downloadTask) {
            // No progress is sent; the recomputed state is 3 once the file exists, or 4 if the app
            // is already installed.
            report(downloadTask, -1);
        }

        /**
         * Events handled with an empty body send nothing; the page catches up on the next reported
         * event or query.
         */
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
            report(downloadTask, -1);
        }

        @Override
        public void onQueueAdd(DownloadTask downloadTask) {
        }

        @Override
        public void onPause(DownloadTask downloadTask) {
            // Reports once paused, when the mark set by operateTask makes the state read 2.
            report(downloadTask, -1);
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
            // Percent computed in long before the cast: 30 MB of 120 MB gives 25. A total of 0 or
            // less sends no progress.
            report(downloadTask, total > 0 ? (int) (current * 100 / total) : -1);
        }
    }
}
