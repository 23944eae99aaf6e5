/*
 * Robolectric tests of RootDetector. One test goes end to end through a "natVerifyData" page call
 * and reads the encoded report. Another checks that the checks run off the main thread and the
 * callback runs on it. A third shows that the "proc" entry of rtDesc reacts only to a running
 * process named su. Fixtures.signApp sets up the signature that the expected lkId is derived from,
 * and Fixtures.report turns the reply text into JSON.
 */
package com.syrenex.app.util.security;

import android.os.Looper;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @Test
    public void pageGetsTheEncodedReportWithTheKeySaltedLkId() throws Exception {
        Fixtures.signApp("0a0bf3");
        final PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natVerifyData", "{\"key\":\"k1\"}");
        // The reply comes asynchronously, so the test waits for it through Fixtures.await.
        JSONObject reply = new JSONObject(Fixtures.await(page::reply));
        JSONObject report = Fixtures.report(reply.getString("data"));
        JSONObject info = report.getJSONObject("info");
        // The expected id is built from the same signature and key as the call above, so both must
        // change together.
        assertEquals(Fixtures.lkId("0a0bf3", "k1"), info.getString("lkId"));
        assertEquals("35", info.getString("sysStr"));
        assertFalse(report.getBoolean("hk"));
        // Counts the rtDesc entries, so adding or dropping a check means updating this number.
        assertEquals(7, report.getJSONObject("rtDesc").length());
    }

    @Test
    public void theChecksRunOffTheMainThreadAndTheResultArrivesOnIt() throws Exception {
        final List<Boolean> onMain = new ArrayList<>();
        new RootDetector(RuntimeEnvironment.getApplication()).report("k", result -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
        // Still empty right after report returns, which shows the result is not delivered
        // synchronously.
        assertTrue(onMain.isEmpty());
        // The supplier gives null until the callback has run, then whether it ran on the main
        // looper.
        assertTrue(Fixtures.await(() -> onMain.isEmpty() ? null : onMain.get(0)));
    }

    @Test
    public void theProcessCheckFindsOnlyAProcessNamedSu() throws Exception {
        // Baseline: this fails if the host already runs a process named su.
        assertFalse(rtDesc().getBoolean("proc"));
        File su = new File("target", "su");
        // A copy of /bin/sleep named su gives a real process with that name, so the test needs a
        // host that has /bin/sleep.
        Files.copy(new File("/bin/sleep").toPath(), su.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Process process = new ProcessBuilder(su.getPath(), "30").start();
        try {
            assertTrue(rtDesc().getBoolean("proc"));
        } finally {
            // Done in finally, so a failed assertion does not leave the 30-second process running.
            process.destroy();
        }
    }

    /**
     * Runs a fresh report with the same signature each time and returns only its rtDesc object.
     */
    private static JSONObject rtDesc() throws Exception {
        Fixtures.signApp("0a0bf3");
        final List<String> result = new ArrayList<>();
        new RootDetector(RuntimeEnvironment.getApplication()).report("k", result::add);
        return Fixtures.report(Fixtures.await(() -> result.isEmpty() ? null : result.get(0))).getJSONObject("rtDesc");
    }
}
