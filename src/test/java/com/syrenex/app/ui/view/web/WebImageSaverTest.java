/*
 * Saves pictures asked for by natSaveWebPic and checks the files, media-scan broadcasts and toasts
 * that result. A local ApkServer serves fixed GIF or PNG bytes chosen by the path's ending, and
 * saved files land in DCIM/Camera on Robolectric's mounted external storage. Saving finishes off
 * the calling thread, so the save helper resets the toasts and waits for the one that ends the
 * call. The last tests reach the same save through a long press on a picture and through the
 * storage-permission dialogs, including a detour to the settings screen.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.syrenex.app.ApkServer;
import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * serveImages builds a fresh server and camera-folder reference for each test, and stopServer
 * closes the server even when a test fails.
 */
@RunWith(RobolectricTestRunner.class)
public class WebImageSaverTest {
    /**
     * Fixed image bytes served by the server; the saved files are compared against these exact
     * arrays.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
    static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0);
    /**
     * Expected toast texts for a successful and a failed save.
     */
    static final String SAVED = "保存图片成功", FAILED = "保存图片失败，请稍后重试";
    private final Application app = RuntimeEnvironment.getApplication();
    private ApkServer server;
    private File camera;

    @Before
    public void serveImages() throws Exception {
        // Storage starts mounted; the last data-URI test unmounts it to reach the insert-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Serves GIF bytes for ".gif" paths, PNG bytes for ".png" paths and null for anything
        // else, which the missing ".jpg" test relies on to fail.
        server = new ApkServer(path -> path.endsWith(".gif") ? GIF : path.endsWith(".png") ? PNG : null);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private String url(String name) {
        return server.url("/" + name);
    }

    /** Asks to save pic as the page does and returns the toast that ends it. */
    private static String save(PageDriver<?> page, String pic) throws Exception {
        ShadowToast.reset();
        // pic is placed into the JSON unescaped, so picture strings passed here must hold no
        // quotes or backslashes.
        page.call("natSaveWebPic", "{\"pic\":\"" + pic + "\"}");
        // Resetting first makes the wait see this call's toast rather than one left over from an
        // earlier save.
        return Fixtures.await(ShadowToast::getTextOfLatestToast);
    }

    /**
     * Checks the dialog title before clicking so that a different dialog makes the test fail
     * instead of being answered.
     */
    private static void click(String title, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        dialog.findViewById(button).performClick();
    }

    @Test
    public void pageSavesAnHttpPictureIntoTheCameraFolderUnderAUniqueName() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        assertEquals(SAVED, save(page, url("p.png")));
        // Dropping the first five characters of the http URL leaves a scheme-relative
        // "//host/p.png", which is still fetched and saved.
        assertEquals(SAVED, save(page, url("p.png").substring(5)));
        // The first save uses the prefix plus the file name; saving the same name again puts "(1)"
        // before the extension.
        assertTrue(new File(camera, "xyouxi_p.png").isFile());
        assertTrue(new File(camera, "xyouxi_p(1).png").isFile());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + camera + "/xyouxi_p(1).png", scan.getDataString());

        // With "q(3).png" already present, saving q(3).png yields q(4): an existing bracketed
        // counter is raised instead of a new one being appended.
        Files.write(new File(camera, "xyouxi_q(3).png").toPath(), PNG);
        save(page, url("q(3).png"));
        assertTrue(new File(camera, "xyouxi_q(4).png").isFile());
        // Where no usable counter exists, a second save appends "(1)": an encoded space is kept as
        // written, "()" holds no number and 99999999999 is too large to count from.
        for (String name : new String[]{"a%20b", "r()", "s(99999999999)"}) {
            save(page, url(name + ".png"));
            assertEquals(SAVED, save(page, url(name + ".png")));
            assertTrue(new File(camera, "xyouxi_" + name + "(1).png").isFile());
        }
        // a name too long for the file system is not written
        assertEquals(FAILED, save(page, url("n".repeat(250) + ".png")));
    }

    @Test
    public void aGifIsSavedAsItsBytesUnderAUniqueName() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // A GIF is written as its original bytes and compared byte for byte, with the same "(1)"
        // rule for a repeated name.
        assertEquals(SAVED, save(page, url("a.gif")));
        assertEquals(SAVED, save(page, url("a.gif")));
        assertArrayEquals(GIF, Files.readAllBytes(new File(camera, "xyouxi_a.gif").toPath()));
        assertArrayEquals(GIF, Files.readAllBytes(new File(camera, "xyouxi_a(1).gif").toPath()));
        // The query string is dropped from the file name, so "v.gif?v=2" is saved as the prefix
        // plus "v.gif".
        save(page, url("v.gif?v=2"));
        assertArrayEquals(GIF, Files.readAllBytes(new File(camera, "xyouxi_v.gif").toPath()));
        assertEquals(FAILED, save(page, url("n".repeat(250) + ".gif")));
    }

    @Test
    public void dataUrisAreDecodedAndBadPicturesOrNoStorageFail() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // A data URI is decoded from base64 and saved as the only file in the folder, named with a
        // different prefix, digits and ".png".
        assertEquals(SAVED, save(page, "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP)));
        String[] saved = camera.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].matches("youyizhuan_\\d+\\.png"));
        // Turns on real image checking, since by default Robolectric accepts any bytes as an image
        // and the bad data below would not fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals(FAILED, save(page, "data:image/png;base64,bm90IGFuIGltYWdl"));
        // A data URI without a comma-separated payload fails, and so does a path the server
        // answers with null.
        assertEquals(FAILED, save(page, "data:image/png;base64"));
        assertEquals(FAILED, save(page, url("missing.jpg")));
        // With storage unmounted the save ends in the insert-storage toast instead of the failure
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("请插入Sdcard，再进行保存", save(page, url("p.png")));
    }

    @Test
    public void longPressOnAPictureAsksAndYesSavesIt() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        android.webkit.WebView view = (android.webkit.WebView) page.bridge.getView();
        // The hit test reports an image at the server URL, so the long-click listener consumes the
        // press and asks whether to save it.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, url("p.png")));
        // as the view's long press runs its listener (the web view's own performLongClick has no engine here)
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        // secondButton is the yes answer, and the save then runs as if the page had asked for it.
        click("是否保存该图片到您的手机相册？", R.id.secondButton);
        assertEquals(SAVED, Fixtures.await(ShadowToast::getTextOfLatestToast));
        assertTrue(new File(camera, "xyouxi_p.png").isFile());
    }

    @Test
    public void aRefusalAsksAgainAndNeverAskOpensSettingsAndSavesOnReturn() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Both storage permissions are denied while a rationale is still allowed, so the first
        // refusal brings up the ask-again dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        page.call("natSaveWebPic", "{\"pic\":\"" + url("p.png") + "\"}");
        Fixtures.answerPermissions(page.activity, false);
        click("保存图片到您的手机相册,需要您授予手机存储权限", R.id.secondButton);
        // With no rationale any more, the next refusal counts as never-ask-again and leads to the
        // dialog that points at settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // the permission screen pauses the app
        page.controller.pause();
        // The refusal is answered while the activity is paused, matching the permission screen
        // covering the app.
        Fixtures.answerPermissions(page.activity, false);
        page.controller.resume();
        click("保存图片到您的手机相册,需要您授予手机存储权限，请前往设置开启", R.id.secondButton);
        // Yes on the settings dialog opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // After granting in settings, a pause and resume stands for returning to the app; the
        // pending save then finishes without the page asking again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        page.controller.pause().resume();
        assertEquals(SAVED, Fixtures.await(ShadowToast::getTextOfLatestToast));
        assertTrue(new File(camera, "xyouxi_p.png").isFile());
    }
}
