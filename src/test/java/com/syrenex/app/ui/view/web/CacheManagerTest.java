/*
 * Checks the page's cache handlers on MainActivity through PageDriver. natGetSetInfo reports the
 * sizes of three cache groups in KB, natClearCache deletes the groups whose flag is 1, and
 * natClearWebCache clears the WebView. Test files are written into the folders each group covers.
 */
package com.syrenex.app.ui.view.web;

import android.app.Application;

import com.fc.tjlib.apploader.ApkStorage;
import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import lib.core.common.cache.AppCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent folders first, so a name with a subfolder such as web/x works;
     * the file content is zero bytes of the given length.
     */
    private static File write(File dir, String name, int bytes) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private static String await(final PageDriver<?> page, String handler, String data) throws Exception {
        // mark resets the page's last reply, so the wait below only ends on the reply this call
        // produces.
        page.bridge.callHandler("mark", "", null);
        page.call(handler, data);
        return Fixtures.await(page::reply);
    }

    @Test
    public void pageGetsTheCacheSizesInKbSummedBeforeTruncating() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        write(new File(ApkStorage.dir()), "a.apk", 2047);
        write(app.getCacheDir(), "web/x", 1500);
        write(app.getExternalCacheDir(), "y", 600);
        write(new File(AppCache.dir()), "share.png", 1024);
        write(app.getExternalFilesDir("qiqiVideo"), "v.mp4", 1024);
        JSONObject sizes = new JSONObject(await(page, "natGetSetInfo", ""));
        // 2047 bytes is 1 KB after integer division.
        assertEquals(1, sizes.getLong("apkSize"));
        // Both cache folders are summed before dividing: 1500 + 600 = 2100 bytes gives 2 KB, where
        // dividing per file would give 1 + 0.
        assertEquals(2, sizes.getLong("gameSize"));
        assertEquals(2, sizes.getLong("otherSize"));
        assertEquals("1.0.0", sizes.getString("versionName"));
    }

    @Test
    public void clearCacheClearsOnlyTheCachesFlaggedOne() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        File apk = write(new File(ApkStorage.dir()), "a.apk", 10);
        File game = write(app.getCacheDir(), "web/x", 10);
        File other = write(new File(AppCache.dir()), "share.png", 10);
        // Only a flag equal to 1 clears a group, so clearGame 2 leaves the game cache alone.
        assertEquals("{\"result\":1}", await(page, "natClearCache", "{\"clearApk\":1,\"clearGame\":2}"));
        assertFalse(apk.exists());
        assertTrue(game.exists());
        assertTrue(other.exists());
        assertEquals("{\"result\":1}", await(page, "natClearCache", "{\"clearGame\":1,\"clearOther\":1}"));
        assertFalse(game.exists());
        // The cache folder's contents are deleted, but the folder itself remains.
        assertTrue(app.getCacheDir().isDirectory());
        assertFalse(other.exists());
    }

    @Test
    public void clearWebCacheClearsTheWebViewsCacheFormDataAndHistory() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natClearWebCache", "");
        android.webkit.WebView view = (android.webkit.WebView) page.bridge.getView();
        // The WebView shadow records the clear calls, which are checked right after the call
        // without waiting for a reply.
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertTrue(shadowOf(view).wasClearFormDataCalled());
        assertTrue(shadowOf(view).wasClearHistoryCalled());
    }
}
