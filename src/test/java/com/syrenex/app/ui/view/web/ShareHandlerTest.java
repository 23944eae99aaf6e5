/*
 * Robolectric tests for the natShare and natShareSysQQ page calls. These write the shared image,
 * from a data url or a download, into the app cache and send it to a target app through the
 * FileProvider. Each share that starts an app is followed by a stop, a real wall-clock wait and a
 * restart, since the handler replies only on return and its answer depends on how long the user
 * stayed away. Shares that cannot start reply at once.
 */
package com.syrenex.app.ui.view.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

import lib.core.common.cache.AppCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareHandlerTest {
    /**
     * NO_WRAP keeps the base64 on one line, so the data url can be put straight into a JSON
     * string.
     */
    static final String PNG = "data:image/png;base64," + Base64.encodeToString(WebImageSaverTest.PNG, Base64.NO_WRAP);

    @Before
    public void forgetFileProviderRoots() {
        Fixtures.forgetFileProviderRoots();
    }

    /** Shares as the page does and returns the share intent started, or null. */
    private Intent share(PageDriver<?> page, String handler, String data) throws Exception {
        page.bridge.callHandler("mark", "", null);
        page.call(handler, data);
        // getNextStartedActivity takes the oldest intent not yet read, so each share reads its
        // own; null means the share replied without starting anything.
        return shadowOf(page.activity).getNextStartedActivity();
    }

    /** The user stays in the other app for millis (the handler reads the wall clock) and comes back. */
    private static String comeBackAfter(PageDriver<?> page, long millis) throws Exception {
        // The reply is read right after resume, so it has to be sent during the restart and
        // resume.
        page.controller.pause().stop();
        Thread.sleep(millis);
        page.controller.restart().resume();
        return page.reply();
    }

    @Test
    public void wechatFriendsGetTheCachedImageThroughTheFileProviderAndALongStayRepliesOne() throws Exception {
        Fixtures.install("com.tencent.mm");
        PageDriver<MainActivity> page = PageDriver.startMain();
        Intent intent = share(page, "natShare", "{\"type\":10,\"image_url\":\"" + PNG + "\"}");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Only this flag gives the target app read access to the content uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.xyouxi.cysh.fileprovider", stream.getAuthority());
        // The uri's last segment names a real file in AppCache.dir(), so the image is written
        // before the intent starts.
        assertTrue(new File(AppCache.dir(), stream.getLastPathSegment()).isFile());
        assertTrue(stream.getLastPathSegment().matches("share_friend_[0-9a-f]{32}\\.png"));
        assertNull(page.reply());
        // A stay of 3100 ms replies 1, while the 2000 ms stay in the next test replies -1, so the
        // handler's limit lies between the two.
        assertEquals("1", comeBackAfter(page, 3100));
    }

    @Test
    public void qqAndQzoneShareTheirImageAndAShortStayRepliesMinusOne() throws Exception {
        Fixtures.install("com.tencent.mobileqq");
        Fixtures.install("com.qzone");
        Fixtures.install("com.tencent.mm");
        PageDriver<MainActivity> page = PageDriver.startMain();
        Intent qq = share(page, "natShareSysQQ", "{\"type\":5,\"image_url\":\"" + PNG + "\"}");
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
        // natShareSysQQ file names add an underscore and a run of digits after the 32 hex digits,
        // unlike the friends share.
        assertTrue(((Uri) qq.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment().matches("share_qq_[0-9a-f]{32}_\\d+\\.png"));
        assertEquals("-1", comeBackAfter(page, 2000));

        Intent qzone = share(page, "natShare", "{\"type\":6,\"image_url\":\"" + PNG + "\",\"content\":\"hi\"}");
        assertEquals("com.qzonex.module.operation.ui.QZonePublishMoodActivity", qzone.getComponent().getClassName());
        assertEquals("hi", qzone.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) qzone.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment().startsWith("share_qzone_"));

        Intent moments = share(page, "natShare", "{\"type\":11,\"image_url\":\"" + PNG + "\",\"content\":\"hi\"}");
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", moments.getComponent().getClassName());
        // The timeline share carries its text in the Kdescription extra, not in EXTRA_TEXT as the
        // qzone share does.
        assertEquals("hi", moments.getStringExtra("Kdescription"));
    }

    @Test
    public void oldTypesUnknownTypesMissingAppsAndBadImagesReplyAtOnce() throws Exception {
        Fixtures.install("com.tencent.mm");
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Types 1 to 4 start nothing and reply -2.
        for (int type = 1; type <= 4; type++) {
            assertNull(share(page, "natShare", "{\"type\":" + type + "}"));
            assertEquals("-2", page.reply());
        }
        // Type 7 is not a type the handler shares, and it also replies -2.
        share(page, "natShare", "{\"type\":7,\"image_url\":\"" + PNG + "\"}");
        assertEquals("-2", page.reply());
        // Only com.tencent.mm is installed here, so natShareSysQQ finds no target app and replies
        // 0.
        share(page, "natShareSysQQ", "{\"type\":5,\"image_url\":\"" + PNG + "\"}");
        assertEquals("0", page.reply());
        // Robolectric now decodes bytes that are not an image to null, so the share fails with -1
        // before any intent is started.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(share(page, "natShare", "{\"type\":10,\"image_url\":\"data:image/png;base64,bm90IGFuIGltYWdl\"}"));
        assertEquals("-1", page.reply());
        // A url that cannot be fetched fails during a background download, so its -1 has to be
        // waited for.
        share(page, "natShare", "{\"type\":10,\"image_url\":\"http://127.0.0.1:9/none.png\"}");
        assertEquals("-1", Fixtures.await(page::reply));
    }
}
