/*
 * Plays both sides of the page's picker and compression calls. openPicker calls a handler on the
 * main page, captures the intent the page started for a result and builds PickerActivity from it.
 * preview and capture stand in for the preview screens and the camera app by building or answering
 * their intents and feeding the results back to the picker, and deliverPickerResult then hands the
 * picker's result to the page. The page, pickerIntent and picker fields carry this state between
 * helpers, the shared SelectionManager is reset before each test, and compress follows compression
 * runs by pumping the main looper.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.ui.picker.imagepicker.preview.PicPreviewAcitvity;
import com.syrenex.app.ui.picker.imagepicker.preview.VideoPreviewActivity2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The picker and compressor jobs as the page drives them: natChoosePic, natChooseVideo,
 * natCompressVideo and natCancelCompressVideo.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerBridgeTest {

    /**
     * Created by openPicker when still null, so tests that need the page earlier, to set
     * permissions or to start a compression, create it themselves first.
     */
    private PageDriver<MainActivity> page;
    private Intent pickerIntent;
    private PickerActivity picker;

    @Before
    public void setUp() {
        PickerMedia.install();
        // SelectionManager is a singleton, so a selection left behind by one test would carry into
        // the next.
        SelectionManager.getInstance().reset();
    }

    @Test
    public void choosePicSendsThumbnailsOfTheSelectionInItsOrder() throws Exception {
        // Cell 0 of the grid is the camera entry, so with these rows cell 1 shows a and cell 2
        // shows b; the row for /gone.jpg has no file behind it.
        String a = PickerMedia.writeJpeg("Camera/a.jpg", 3000, 2000, false);
        String b = PickerMedia.writeJpeg("Shots/b.jpg", 600, 400, false);
        PickerMedia.addRow(false, a, 3000, 2000, "Camera");
        PickerMedia.addRow(false, "/gone.jpg", 10, 10, "Camera");
        PickerMedia.addRow(false, b, 600, 400, "Shots");
        openPicker("natChoosePic", "{\"minCount\":2,\"maxCount\":300,\"maxEdge\":1280,\"base64Mode\":1}");
        GridView grid = picker.findViewById(R.id.gridView);
        // The adapter is set only once the media has loaded, so the test waits for it instead of
        // reading it right after setup.
        Fixtures.await(grid::getAdapter);
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.webCallRL).getVisibility());
        List<PickerGroup> groups = PickerManager.getInstance().getImageGroups();
        assertEquals(3, groups.size());
        assertEquals(2, groups.get(0).items.size());
        assertEquals(b, groups.get(2).items.get(0).path);

        // Selecting b first, through its preview's back button, and then a, with confirm, checks
        // that the result follows the order of selection rather than grid order: b comes back
        // first.
        preview(2, R.id.backBtn);
        TextView mark = grid.getAdapter().getView(2, null, grid).findViewById(R.id.selectedCount);
        assertEquals("1", mark.getText().toString());
        assertEquals("确定 (1/2)", ((TextView) picker.findViewById(R.id.confirmBtn)).getText().toString());
        preview(1, R.id.confirmBtn);
        assertTrue(picker.isFinishing());

        JSONArray pics = new JSONObject(deliverPickerResult()).getJSONArray("picArr");
        assertEquals(b, pics.getJSONObject(0).getString("srcPath"));
        assertEquals(a, pics.getJSONObject(1).getString("srcPath"));
        Bitmap thumb = decode(pics.getJSONObject(1).getString("pic"));
        // a is 3000 x 2000 and maxEdge is 1280, so the long edge becomes 1280 and the short edge
        // 2000 * 1280 / 3000 = 853.3, which gives 853.
        assertEquals(1280, thumb.getWidth());
        assertEquals(853, thumb.getHeight());
        assertEquals(0, SelectionManager.getInstance().getSelectedCount());
    }

    @Test
    public void choosePicAnswersAFailedThumbnailAndResetsTheSelection() throws Exception {
        String a = PickerMedia.writeJpeg("Camera/a.jpg", 60, 40, false);
        PickerMedia.addRow(false, a, 60, 40, "Camera");
        openPicker("natChoosePic", "{\"minCount\":1}");
        Fixtures.await(((GridView) picker.findViewById(R.id.gridView))::getAdapter);
        preview(1, R.id.confirmBtn);
        // The file is deleted after confirming but before the page gets the result, so making its
        // thumbnail fails.
        new File(a).delete();
        shadowOf(page.activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The failure reaches the page as an error field, and the selection is reset all the same.
        assertEquals("获取失败", Fixtures.await(page::lastMessage).getString("error"));
        assertEquals(0, SelectionManager.getInstance().getSelectedCount());
    }

    @Test
    public void deniedStorageShowsThePageSettingsPromptAndClosingItSendsNothing() throws Exception {
        page = PageDriver.startMain();
        // Storage is denied before the call and the picker's request is answered with a denial, so
        // the settings prompt set under primaryStyle.settings appears with its content and first
        // button text.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openPicker("natChoosePic", "{\"minCount\":1,\"primaryStyle\":{\"settings\":"
                + "{\"title\":\"T\",\"content\":\"C\",\"firstButton\":\"no\",\"secondButton\":\"go\"}}}");
        Fixtures.answerPermissions(picker, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("C", ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
        assertEquals("no", ((TextView) dialog.findViewById(R.id.firstButton)).getText().toString());
        dialog.findViewById(R.id.firstButton).performClick();
        assertTrue(picker.isFinishing());
        // Closing the prompt finishes the picker; delivering its result with no data replaces the
        // SelectionManager instance and sends the page no reply.
        SelectionManager before = SelectionManager.getInstance();
        shadowOf(page.activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        assertNotSame(before, SelectionManager.getInstance());
        assertNull(page.reply());
    }

    @Test
    public void cameraEntryAsksAgainAfterTheRationaleThenPreviewsThePhoto() throws Exception {
        openPicker("natChoosePic", "{\"minCount\":1}");
        Fixtures.await(((GridView) picker.findViewById(R.id.gridView))::getAdapter);
        // With the rationale flag on and the first request denied, tapping the camera cell shows a
        // camera-permission dialog; granting and then pressing its second button asks again, and
        // this time the camera starts.
        shadowOf(picker.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ((GridView) picker.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        Fixtures.answerPermissions(picker, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("需要相机权限", ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dialog.findViewById(R.id.secondButton).performClick();

        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String photo = capture(camera, false);
        Intent preview = nextStarted();
        assertEquals(PicPreviewAcitvity.class.getName(), preview.getComponent().getClassName());
        // The captured photo becomes the head of the first group, with its real width of 640.
        ImageItem first = PickerManager.getInstance().getImageGroups().get(0).items.get(0);
        assertEquals(photo, first.path);
        assertEquals(640, first.width);
    }

    @Test
    public void chooseVideoRecordsThroughTheCameraAndSendsItsCover() throws Exception {
        String old = PickerMedia.writeBytes("Movies/old.mp4", 1);
        PickerMedia.addRow(true, old, 640, 360, "Movies");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openPicker("natChooseVideo", "{\"minCount\":1,\"maxCount\":100,\"maxVideoDuration\":30,"
                + "\"maxSizeKb\":320,\"base64Mode\":1}");
        GridView grid = picker.findViewById(R.id.gridView);
        // Two cells: the camera entry and the one video row.
        assertEquals(2, Fixtures.await(grid::getAdapter).getCount());
        grid.performItemClick(null, 0, 0);
        Intent camera = nextStarted();
        assertEquals(30, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        String video = capture(camera, true);
        // Cell 1 is the recorded video here, since its path is the srcPath the page receives.
        preview(1, R.id.confirmBtn);

        JSONObject cover = new JSONObject(deliverPickerResult()).getJSONArray("videoArr").getJSONObject(0);
        assertEquals(video, cover.getString("srcPath"));
        // The cover is decoded from the base64 pic and is 320 wide, half the width of the 640 x
        // 360 frame written by capture.
        assertEquals(320, decode(cover.getString("pic")).getWidth());
    }

    @Test
    public void compressVideoRetriesLowerTiersAndReportsProgressThenThePath() throws Exception {
        String video = PickerMedia.writeBytes("Movies/big.mp4", 4096);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1500000");
        page = PageDriver.startMain();
        // The 10 second limit bounds the looper pumping; the final message is the result, and
        // every message before it is progress.
        List<JSONObject> messages = compress("{\"filePath\":\"" + video + "\",\"compressKb\":100}", 10000);
        JSONObject result = messages.remove(messages.size() - 1);
        assertEquals(1, result.getInt("status"));
        // The first pass up to 80, then a band of 5 above the last report for each retry, then 100.
        List<Integer> expected = new ArrayList<>();
        for (int p = 0; p <= 80; p++) {
            expected.add(p);
        }
        expected.addAll(Arrays.asList(80, 81, 82, 83, 84, 85, 85, 86, 87, 88, 89, 90, 100));
        List<Integer> progress = new ArrayList<>();
        for (JSONObject message : messages) {
            assertEquals(2, message.getInt("status"));
            progress.add(message.getInt("progress"));
        }
        assertEquals(expected, progress);
        // Tiers 1280 and 1080 were over 100 + 2048 KB and deleted; 640 (450 kbit/s) is kept.
        File out = new File(result.getString("compressPath"));
        // The kept file's size is the source size times 450000 / 1500000: 4194304 * 0.3 =
        // 1258291.2, so 1258291 bytes, about 1229 KB.
        assertEquals(4096L * 1024 * 450000 / 1500000, out.length());
        // Only the kept output remains in its folder.
        assertEquals(1, out.getParentFile().list().length);
    }

    @Test
    public void compressVideoFailsForAnEmptyPathAndAnOutputUnder50Kb() throws Exception {
        page = PageDriver.startMain();
        // A missing filePath is answered at once with an error message; a 49 KB source, whose
        // output stays under 50 KB, fails with status 0.
        assertEquals("待压缩视频文件路径不能为空", compress("{\"compressKb\":100}", 5000).get(0).getString("errorMsg"));
        List<JSONObject> messages = compress("{\"filePath\":\"" + PickerMedia.writeBytes("small.mp4", 49) + "\"}", 5000);
        assertEquals(0, messages.get(messages.size() - 1).getInt("status"));
        assertEquals("压缩失败，请检查压缩配置", messages.get(messages.size() - 1).getString("errorMsg"));
    }

    @Test
    public void cancelCompressVideoStopsItWithoutAResult() throws Exception {
        String video = PickerMedia.writeBytes("Movies/long.mp4", 32 * 1024);
        page = PageDriver.startMain();
        // The compression is started through the page, and the first reply shows it is running
        // before it is cancelled.
        page.call("natCompressVideo", "{\"filePath\":\"" + video + "\"}");
        Fixtures.await(page::reply);
        page.call("natCancelCompressVideo", "{\"filePath\":\"" + video + "\"}");
        // With null json, compress only pumps the looper for a second; every message in that time
        // must be progress and never a result.
        for (JSONObject message : compress(null, 1000)) {
            assertEquals(2, message.getInt("status"));
        }
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("qiqiVideo"), "temp");
        // The partial output left in qiqiVideo/temp is smaller than the source.
        assertTrue(dir.listFiles()[0].length() < new File(video).length());
    }

    /**
     * The next screen the picker started for a result, past the permission requests.
     */
    private Intent nextStarted() {
        Intent intent;
        do {
            // Robolectric records permission requests as started intents with
            // ACTION_REQUEST_PERMISSIONS, so those are skipped; at least one other intent must be
            // queued.
            intent = shadowOf(picker).getNextStartedActivityForResult().intent;
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private void openPicker(String handler, String json) {
        if (page == null) {
            page = PageDriver.startMain();
        }
        // A camera app that resolves both capture actions is registered so that the picker's
        // camera entry finds a handler.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera.app";
            camera.activityInfo.name = "Capture";
            shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        page.call(handler, json);
        // The picker is built from the exact intent the page started, so later results can be
        // matched to that request.
        pickerIntent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(PickerActivity.class, pickerIntent).setup().get();
    }

    /**
     * Opens the preview at the grid cell, taps its select mark and then the button (confirm or back),
     * and hands its result to the picker.
     */
    private void preview(int cell, int button) throws Exception {
        ((GridView) picker.findViewById(R.id.gridView)).performItemClick(null, cell, cell);
        Intent intent = nextStarted();
        // The preview index is one less than the cell, because cell 0 is the camera entry.
        assertEquals(cell - 1, intent.getIntExtra("index", -1));
        // The preview class comes from the intent, so the same helper serves both picture and
        // video previews.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity preview = Robolectric.buildActivity(type, intent).setup().get();
        // Toggles selection on the previewed item before the button is pressed.
        preview.findViewById(R.id.selectedRL).performClick();
        preview.findViewById(button).performClick();
        shadowOf(picker).receiveResult(intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
    }

    /**
     * Plays the camera app for the capture intent: writes a photo (640 x 480) or a video with a
     * 640 x 360 frame where the intent's output points, and returns RESULT_OK to the picker.
     */
    private String capture(Intent camera, boolean video) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is placed in XSWFile/temp under the external files folder and named by the
        // output uri's last path segment.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("XSWFile"), "temp/" + output.getLastPathSegment());
        if (video) {
            // An empty video file with a shadow frame at time 1 is enough for the cover to be read
            // from metadata.
            new java.io.FileOutputStream(file).close();
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1,
                    Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        } else {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(file));
        }
        // RESULT_OK comes with no data, since the picker finds the capture at the output it chose.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        return file.getAbsolutePath();
    }

    private String deliverPickerResult() throws Exception {
        // Hands the picker's result code and data to the page and waits for the page's reply text.
        shadowOf(page.activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return Fixtures.await(page::reply);
    }

    private static Bitmap decode(String base64) {
        // Turns a base64 pic field into a Bitmap so that its size can be checked.
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Calls natCompressVideo with json (none when null) and returns the messages the page gets
     * (all as the reply's responseData) up to a result (status 0 or 1), for at most millis.
     */
    private List<JSONObject> compress(String json, long millis) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        WebView web = (WebView) page.bridge.getView();
        // The script evaluated before the call is remembered so that earlier replies are not
        // counted.
        String seen = shadowOf(web).getLastEvaluatedJavascript();
        if (json != null) {
            page.bridge.handlePageCall("natCompressVideo", json, "cb");
        }
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // When the main looper is idle, work still running elsewhere may post later, so the
            // loop sleeps a millisecond and checks again until the deadline.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(1);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // Scripts are compared by reference: any object other than the last one seen counts as
            // a new message.
            if (script != seen) {
                seen = script;
                JSONObject reply = page.lastMessage();
                JSONObject message = new JSONObject(reply.getString("responseData"));
                messages.add(message);
                // Status 2 is progress, and any other status ends the run.
                if (message.getInt("status") != 2) {
                    break;
                }
            }
        }
        // On timeout the messages gathered so far are returned, possibly without a result.
        return messages;
    }
}
