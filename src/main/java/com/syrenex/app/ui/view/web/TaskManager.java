package com.syrenex.app.ui.view.web;

import com.syrenex.app.data.model.tagTaskInfo;
import com.syrenex.app.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * App tasks of the page: each task {id, url, pkg} is an APK that the download manager
 * (com.fc.tjlib.apploader) fetches and the package manager installs and opens. Tasks are kept
 * by id once the page asks to follow them.
 */
public class TaskManager {

    private static TaskManager instance;

    /**
     * Followed tasks by id.
     */
    private final Map<String, tagTaskInfo> tasks = new HashMap<>();

    private TaskManager() {
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Starts following the task and reports its state changes to the page through controller.
     */
    public void checkTaskState(BaseActivity activity, WebBridgeController controller, tagTaskInfo taskInfo) {
        throw new UnsupportedOperationException("issue 5: follow the task through the download manager and the package manager");
    }

    /**
     * State code of the task with this id and url.
     */
    public int getTaskState(String id, String url) {
        throw new UnsupportedOperationException("issue 5: the task state codes");
    }

    /**
     * Moves the task on by its state: start, pause, resume, install or open.
     */
    public void operateTask(String id, String url) {
        throw new UnsupportedOperationException("issue 5: start, pause, resume, install or open the task");
    }

    public void stopTask(String id, String url) {
        throw new UnsupportedOperationException("issue 5: stop the task's download");
    }

    /**
     * Drops every followed task, before the APK folder is deleted.
     */
    public synchronized void clearApkTasks() {
        tasks.clear();
    }
}
