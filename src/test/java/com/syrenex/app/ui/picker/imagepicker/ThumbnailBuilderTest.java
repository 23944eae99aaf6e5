/*
 * Checks how ThumbnailBuilder sizes, encodes and compresses images by running generateThumbnails
 * through a small callback adapter and reading back the JSON it reports. When the first
 * constructor flag is true, each picArr entry holds Base64 JPEG data, which the tests decode to
 * measure. When the flag is false, the entry is a saved file path, which savedLength checks for
 * folder, extension and length. Quality is checked against JPEG lengths the test computes itself
 * from the same decoded bitmap.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syrenex.app.Fixtures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import common.core.support.storage.AppStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailBuilderTest {

    @Test
    public void sizesBySampleThenExactScaleOrByTheRatioRule() throws Exception {
        // 3000 / 4 = 750 is still above 500, so it decodes at 250 x 750 and is scaled to 500.
        String tall = PickerMedia.writeJpeg("tall.jpg", 1000, 3000, false);
        // The missing path is dropped from picArr instead of failing the batch, so only the tall
        // image comes back.
        JSONArray pics = new JSONObject(build(new ThumbnailBuilder(true, 500, 0), tall, "/missing.jpg")).getJSONArray("picArr");
        assertEquals(1, pics.length());
        Bitmap thumb = decode(Base64.decode(pics.getJSONObject(0).getString("pic"), Base64.NO_WRAP));
        // Scaling 250 x 750 to a height of 500 gives a width of 250 * 500 / 750 = 166.67, which is
        // kept as 166.
        assertEquals(166, thumb.getWidth());
        assertEquals(500, thumb.getHeight());
        // Without maxEdge: closer to square than 16:9 with a long side from 1664 decodes at half.
        String wide = PickerMedia.writeJpeg("wide.jpg", 1700, 1000, false);
        String pic = new JSONObject(build(new ThumbnailBuilder(true, 0, 500), wide)).getJSONArray("picArr")
                .getJSONObject(0).getString("pic");
        assertEquals(850, decode(Base64.decode(pic, Base64.NO_WRAP)).getWidth());
        // When no image is readable at all, the builder reports through onError instead, and build
        // prefixes that message with error:.
        assertEquals("error:获取失败", build(new ThumbnailBuilder(true, 500, 0), "/missing.jpg"));
    }

    @Test
    public void qualityStepsDownBy5ToMaxKbAndNotBelow40() throws Exception {
        String noisy = PickerMedia.writeJpeg("noisy.jpg", 600, 600, true);
        Bitmap source = BitmapFactory.decodeFile(noisy);
        int kbAt70 = jpegLength(source, 70) / 1024;
        // Quality 75 must be over the kbAt70 budget, so the builder can only stop once it has
        // stepped down to 70.
        assertTrue(jpegLength(source, 75) / 1024 > kbAt70);
        // A maxEdge of 600 equals the source size, so no scaling happens and the saved bytes match
        // the test's own quality-70 encoding exactly.
        assertEquals(jpegLength(source, 70), savedLength(new ThumbnailBuilder(false, 600, kbAt70), noisy));
        // A 1 KB budget is never reached, so the steps stop at the floor of 40.
        assertEquals(jpegLength(source, 40), savedLength(new ThumbnailBuilder(false, 600, 1), noisy));
    }

    /**
     * Runs generateThumbnails and returns what reached the callback: the JSON, or "error:" and
     * the message.
     */
    private static String build(ThumbnailBuilder builder, String... paths) throws Exception {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (String path : paths) {
            ImageItem item = new ImageItem();
            item.path = path;
            items.add(item);
        }
        // A one-element array lets the anonymous callback store its result, because a captured
        // local must be effectively final.
        final String[] out = new String[1];
        builder.generateThumbnails(items, new ThumbnailBuilder.ThumbnailCallback() {
            @Override
            public void onSuccess(String msg) {
                out[0] = msg;
            }

            @Override
            public void onError(String errMsg) {
                out[0] = "error:" + errMsg;
            }
        });
        return Fixtures.await(() -> out[0]);
    }

    /** Length of the thumbnail file the builder saved (in AppStorage.dir(), as a .jpg). */
    private static long savedLength(ThumbnailBuilder builder, String path) throws Exception {
        File saved = new File(new JSONObject(build(builder, path)).getJSONArray("picArr").getJSONObject(0).getString("pic"));
        assertEquals(AppStorage.dir(), saved.getParent());
        assertTrue(saved.getName().endsWith(".jpg"));
        return saved.length();
    }

    private static int jpegLength(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.size();
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
