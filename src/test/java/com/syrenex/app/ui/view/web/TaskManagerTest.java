/*
 * Robolectric tests for the apk task calls: natCheckTaskState registers a task and reports it,
 * natTaskOperate moves it on, natTaskStop drops it, natGetTaskState replies its state, and
 * natClearCache with clearApk removes everything. Reports reach the page as wapTaskState messages,
 * and the states seen are -1 unknown, 0 not started, 1 downloading, 2 paused, 3 downloaded, 4
 * installed and 5 failed. ApkServer serves /gated.apk up to half, holds the rest until open() is
 * called, and counts requests. That lets a test stop a download midway or see a retry.
 */
package com.syrenex.app.ui.view.web;

import android.content.ComponentName;
import android.content.Intent;

import com.fc.tjlib.apploader.ApkStorage;
import com.syrenex.app.ApkServer;
import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    private ApkServer server;
    private PageDriver<MainActivity> page;
    private String task;

    @Before
    public void setUp() throws Exception {
        server = new ApkServer();
        page = PageDriver.startMain();
        // TaskManager is a singleton that outlives each test, so its tasks are cleared before
        // every test.
        TaskManager.getInstance().clearApkTasks();
        task = task("/gated.apk");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String task(String path) {
        // The task calls below read id, url and pkg from this form.
        return "{\"id\":\"t1\",\"url\":\"" + server.url(path) + "\",\"pkg\":\"com.example.game\"}";
    }

    /** The last state report the page got through wapTaskState, or null. */
    private JSONObject report() throws Exception {
        JSONObject message = page.lastMessage();
        // Other messages, such as replies to calls, are not reports and give null.
        return message != null && "wapTaskState".equals(message.optString("handlerName"))
                ? new JSONObject(message.getString("data")) : null;
    }

    private void awaitReport(final int state, final int progress) throws Exception {
        // optInt gives -1 when there is no progress field, so awaitReport(s, -1) waits for a
        // report of state s that carries no progress.
        Fixtures.await(() -> report() != null && report().getInt("state") == state
                && report().optInt("progress", -1) == progress);
    }

    private int state(String data) throws Exception {
        page.call("natGetTaskState", data);
        return new JSONObject(page.reply()).getInt("state");
    }

    @Test
    public void taskDownloadsWithProgressThenInstallsAndOpens() throws Exception {
        page.call("natCheckTaskState", task);
        // The first report is sent during the check call itself, since it is read here without
        // waiting.
        assertEquals(server.url("/gated.apk"), report().getString("url"));
        assertEquals("t1", report().getString("id"));
        awaitReport(0, -1);
        page.call("natTaskOperate", task);
        // Operating a new task starts the download; the server stops halfway, leaving state 1 with
        // progress 50.
        awaitReport(1, 50);
        assertEquals(1, state(task));
        // Releasing the rest of the file lets the download finish at state 3.
        server.open();
        awaitReport(3, -1);
        assertEquals(3, state(task));

        // Operating a downloaded task starts the package installer on the apk.
        page.call("natTaskOperate", task);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        Fixtures.install("com.example.game");
        // Once the package is installed the state becomes 4, and operating it launches the app's
        // main activity.
        assertEquals(4, state(task));
        page.call("natTaskOperate", task);
        assertEquals(main, shadowOf(page.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void operatePausesAndResumesAndStopDropsTheDownload() throws Exception {
        page.call("natCheckTaskState", task);
        page.call("natTaskOperate", task);
        awaitReport(1, 50);
        // Operating while downloading pauses the task, and operating again resumes it with a new
        // request, making two.
        page.call("natTaskOperate", task);
        awaitReport(2, -1);
        assertEquals(2, state(task));

        page.call("natTaskOperate", task);
        awaitReport(1, 50);
        assertEquals(2, server.requests.get());
        // Stop resets the task to 0. The server is then released, and after a short sleep and a
        // looper idle for anything late, the state is still 0 and no apk is left.
        page.call("natTaskStop", task);
        awaitReport(0, -1);
        server.open();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, state(task));
        assertEquals(0, new File(ApkStorage.dir()).list().length);
    }

    @Test
    public void failedDownloadHasItsOwnStateAndOperateTriesAgain() throws Exception {
        String missing = task("/missing.apk");
        page.call("natCheckTaskState", missing);
        page.call("natTaskOperate", missing);
        // A path the server does not serve ends in state 5; operating again sends a second request
        // that fails the same way.
        awaitReport(5, -1);
        assertEquals(5, state(missing));
        page.call("natTaskOperate", missing);
        Fixtures.await(() -> server.requests.get() == 2 && report() != null && report().getInt("state") == 5);
    }

    @Test
    public void clearApkForgetsTheTasksAndTheirFiles() throws Exception {
        page.call("natCheckTaskState", task);
        page.call("natTaskOperate", task);
        server.open();
        awaitReport(3, -1);
        // The clear replies later; after it the apk folder is empty and the task is unknown again.
        page.call("natClearCache", "{\"clearApk\":1}");
        Fixtures.await(() -> "{\"result\":1}".equals(page.reply()));
        assertEquals(0, new File(ApkStorage.dir()).list().length);
        assertEquals(-1, state(task));
        page.call("natTaskOperate", task);
        // Operating a forgotten task starts nothing: the server has still seen only one request.
        assertEquals(-1, state(task));
        assertEquals(1, server.requests.get());
    }

    @Test
    public void unseenTaskHasItsOwnStateAndMissingFieldsShowTheToast() throws Exception {
        assertEquals(-1, state(task));
        // Each of these four calls lacks a field, so each shows the toast. None of them reports,
        // and the check without pkg registers nothing.
        page.call("natCheckTaskState", "{\"id\":\"t1\",\"url\":\"" + server.url("/gated.apk") + "\"}");
        page.call("natGetTaskState", "{\"id\":\"t1\"}");
        page.call("natTaskOperate", "{\"url\":\"" + server.url("/gated.apk") + "\"}");
        page.call("natTaskStop", "{}");
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("交互数据错误", ShadowToast.getTextOfLatestToast());
        assertNull(report());
        assertEquals(-1, state(task));
    }
}
