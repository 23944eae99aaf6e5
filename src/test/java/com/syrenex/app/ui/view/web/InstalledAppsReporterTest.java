/*
 * Checks natApps: the page gets a JSON map from package name to the Base64 UTF-8 label of each
 * non-system app. The map is sent only when the list differs from the one last recorded for that
 * userId, unless ignoreRecord is true.
 */
package com.syrenex.app.ui.view.web;

import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsReporterTest {

    /** Calls natApps and returns the page's reply, or null when none comes in 1 s. */
    private static JSONObject apps(final PageDriver<?> page, String data) throws Exception {
        page.bridge.callHandler("mark", "", null);
        page.call("natApps", data);
        // Polls up to 20 times at 50 ms intervals, about 1 s in all, idling the main looper so a
        // posted reply can arrive.
        for (int i = 0; i < 20 && page.reply() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return page.reply() == null ? null : Fixtures.report(page.reply());
    }

    @Test
    public void pageGetsTheUserAppsWithBase64LabelsOnlyWhenTheListChanged() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        Fixtures.install("com.game.box", " 游戏盒 ", 0);
        Fixtures.install("com.android.hidden", "hidden", ApplicationInfo.FLAG_SYSTEM);
        JSONObject first = apps(page, "{\"userId\":\"u1\"}");
        // The label's surrounding spaces are trimmed before it is encoded.
        assertEquals("游戏盒", new String(Base64.decode(first.getString("com.game.box"), Base64.DEFAULT), "UTF-8"));
        assertFalse(first.has("com.android.hidden"));

        // The same user with an unchanged list gets no reply.
        assertNull(apps(page, "{\"userId\":\"u1\"}"));
        assertEquals(first.toString(), apps(page, "{\"userId\":\"u1\",\"ignoreRecord\":true}").toString());
        // A different user has no record yet, so it gets the full list.
        assertEquals(first.toString(), apps(page, "{\"userId\":\"u2\"}").toString());
        Fixtures.install("com.other", "", 0);
        // A newly installed app changes the list, so u1 gets a reply again.
        assertEquals("", apps(page, "{\"userId\":\"u1\"}").getString("com.other"));
    }
}
