/*
 * Drives natAppUpdate, which shows AppUpdateDialog and downloads an APK from a local ApkServer,
 * and checks the dialog's text, progress and what happens when the download ends. The tests treat
 * "/gated.apk" as pausing at 50% until server.open() releases it, while "/missing.apk" fails and
 * brings up a ButtonDialog offering retry or cancel. Type 1 marks a forced update that hides the
 * close button and finishes the app when done or cancelled. An installer is recognised by the APK
 * MIME type among the activities started.
 */
package com.syrenex.app.util;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrenex.app.ApkServer;
import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.ui.view.dialog.AppUpdateDialog;
import com.syrenex.app.ui.view.dialog.ButtonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {

    private ApkServer server;
    private PageDriver<MainActivity> page;

    @Before
    public void setUp() throws Exception {
        server = new ApkServer();
        page = PageDriver.startMain();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Sends the update call with title, content, version, size and type, then returns the newest
     * AppUpdateDialog shown.
     */
    private Dialog update(String path, int type) {
        page.call("natAppUpdate", "{\"apk_url\":\"" + server.url(path) + "\",\"title\":\"新版本\",\"content\":\"修复\","
                + "\"version\":\"2.1\",\"size\":\"15M\",\"type\":" + type + "}");
        return last(AppUpdateDialog.class);
    }

    /**
     * Walks every dialog shown so far and keeps the last one of the given class, returning null
     * when there is none.
     */
    private static <D extends Dialog> D last(Class<D> type) {
        D found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The installer screens opened so far. */
    private static List<Intent> installers() {
        // Drains the started-activity queue and keeps only installer intents; any other intent
        // read here is consumed and lost to later checks.
        List<Intent> found = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Waits for a ButtonDialog other than after, so passing the previous retry dialog makes this
     * wait for the next one.
     */
    private static ButtonDialog awaitRetryDialog(final Dialog after) throws Exception {
        Fixtures.await(() -> last(ButtonDialog.class) != null && last(ButtonDialog.class) != after);
        return last(ButtonDialog.class);
    }

    @Test
    public void updateShowsItsInfoAndProgressThenOpensTheInstaller() throws Exception {
        final Dialog dialog = update("/gated.apk", 0);
        assertEquals("新版本", text(dialog, R.id.xyxgame_dialog_find));
        // Version and size are combined into one label, version 2.1 with 15M in brackets.
        assertEquals("版本：2.1（15M）", text(dialog, R.id.xyxgame_dialog_size));
        assertEquals("修复", text(dialog, R.id.xyxgame_dialog_content));
        // A non-forced update keeps its close button visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.xyxgame_dialog_close).getVisibility());

        // The button shows the percentage as text, and the bar's progress holds the same value, 50
        // here.
        Fixtures.await(() -> "50%".equals(text(dialog, R.id.xyxgame_dialog_btn)));
        assertEquals(50, ((ProgressBar) dialog.findViewById(R.id.xyxgame_dialog_pro)).getProgress());
        server.open();
        Fixtures.await(() -> !dialog.isShowing());
        List<Intent> installers = installers();
        assertEquals(1, installers.size());
        assertEquals(Intent.ACTION_VIEW, installers.get(0).getAction());
        // The installer gets a content URI for the APK, and a non-forced update leaves the
        // activity running.
        assertEquals("content", installers.get(0).getData().getScheme());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void closeDismissesTheDialogWhileTheDownloadGoesOn() throws Exception {
        Dialog dialog = update("/gated.apk", 0);
        // Closing hides the dialog but the download carries on, and the installer still opens once
        // the server lets it finish.
        dialog.findViewById(R.id.xyxgame_dialog_close).performClick();
        assertFalse(dialog.isShowing());
        server.open();
        Fixtures.await(() -> !installers().isEmpty());
    }

    @Test
    public void forcedUpdateHasNoCloseButtonAndExitsTheAppWhenDone() throws Exception {
        Dialog dialog = update("/app.apk", 1);
        // A forced update hides close; when it finishes the activity finishes and exactly one
        // installer is opened.
        assertEquals(View.GONE, dialog.findViewById(R.id.xyxgame_dialog_close).getVisibility());
        Fixtures.await(() -> page.activity.isFinishing());
        assertEquals(1, installers().size());
    }

    @Test
    public void confirmRestartsTheDownloadFromZeroAndOnlyTheNewOneFinishes() throws Exception {
        final Dialog dialog = update("/gated.apk", 0);
        Fixtures.await(() -> "50%".equals(text(dialog, R.id.xyxgame_dialog_btn)));
        View button = dialog.findViewById(R.id.xyxgame_dialog_btn);
        // Clicking the button mid-download restarts at 0%, makes the button unclickable and hides
        // close.
        button.performClick();
        assertEquals("0%", text(dialog, R.id.xyxgame_dialog_btn));
        assertFalse(button.isClickable());
        assertEquals(View.GONE, dialog.findViewById(R.id.xyxgame_dialog_close).getVisibility());

        // The second request reaches 50% before the gate opens; the 200 ms sleep and looper idle
        // give a late end of the first download time to show, so one installer proves only the new
        // download finished.
        Fixtures.await(() -> server.requests.get() == 2 && "50%".equals(text(dialog, R.id.xyxgame_dialog_btn)));
        server.open();
        Fixtures.await(() -> !dialog.isShowing());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, installers().size());
    }

    @Test
    public void errorOffersRetryThatDownloadsAgainOrCancels() throws Exception {
        // A failing URL closes the update dialog and offers a retry dialog whose first button
        // continues and second cancels.
        Dialog first = update("/missing.apk", 0);
        ButtonDialog retry = awaitRetryDialog(first);
        assertFalse(first.isShowing());
        assertEquals("继续下载", text(retry, R.id.firstButton));
        assertEquals("取消", text(retry, R.id.secondButton));

        // Continue closes the retry dialog and requests the APK again, so the server has seen two
        // requests when the next failure dialog appears.
        retry.findViewById(R.id.firstButton).performClick();
        assertFalse(retry.isShowing());
        ButtonDialog again = awaitRetryDialog(retry);
        assertEquals(2, server.requests.get());
        // Cancel on a non-forced update only closes the dialog and leaves the activity running.
        again.findViewById(R.id.secondButton).performClick();
        assertFalse(again.isShowing());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void forcedUpdateErrorCancelExitsTheApp() throws Exception {
        ButtonDialog retry = awaitRetryDialog(update("/missing.apk", 1));
        // For a forced update, cancelling after an error finishes the activity.
        retry.findViewById(R.id.secondButton).performClick();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void missingApkUrlShowsTheDataErrorToast() {
        // Without apk_url no dialog is shown and the data-error toast appears instead.
        page.call("natAppUpdate", "{\"title\":\"新版本\"}");
        assertEquals("交互数据错误", ShadowToast.getTextOfLatestToast());
    }
}
