/*
 * Checks which bitrate tier VideoCompressor picks from the source's metadata and the maxWidth
 * argument, and that it ends without another pass once no smaller target remains. Each source is a
 * file of plain bytes whose width, height and bitrate are registered with Robolectric's
 * ShadowMediaMetadataRetriever. compress runs startCompress, collects the progress reports and
 * returns the output file's length. Expected lengths are MB times the requested bitrate divided by
 * the source bitrate.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.media.MediaMetadataRetriever;

import com.syrenex.app.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The stand-in compressor cuts its copy to the requested bitrate's share of the source's, so the
 * output size tells which tier's bitrate VideoCompressor asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {

    private static final long MB = 1024 * 1024;

    /**
     * Holds the progress reports of the latest compress call; it is cleared at the start of each
     * call, so the tail checks see only that run.
     */
    private final List<Integer> progress = new ArrayList<>();

    @Test
    public void tierFollowsMaxWidthAndTheLongSide() throws Exception {
        String landscape = video("l.mp4", 1, 1920, 1080, 4000000);
        String portrait = video("p.mp4", 1, 1080, 1920, 4000000);
        // For the landscape case below, the expected length is 1048576 * 1200000 / 4000000 =
        // 314572 bytes in long arithmetic, the 0.3 share of a 1 MB source.
        String small = video("s.mp4", 1, 1000, 700, 4000000);
        // No maxWidth: 1280 at 1.2 Mbit/s.
        assertEquals(MB * 1200000 / 4000000, compress(new VideoCompressor(false, 0, 0), landscape));
        // maxWidth 1100 starts at 1080 (1 Mbit/s); the portrait's long side reaches it.
        assertEquals(MB * 1000000 / 4000000, compress(new VideoCompressor(false, 1100, 0), portrait));
        // A long side of 1000 steps down past 1080 to 640 (450 kbit/s).
        assertEquals(MB * 450000 / 4000000, compress(new VideoCompressor(false, 1280, 0), small));
        // maxWidth under 320 is the target itself, at the default 450 kbit/s.
        assertEquals(MB * 450000 / 4000000, compress(new VideoCompressor(false, 200, 0), landscape));
    }

    @Test
    public void lowestTierAndOwnWidthAreNotRetried() throws Exception {
        // 8 MB at 450 of 900 kbit/s is 4096 KB, over 1 + 2048 KB, yet no tier is left to try.
        String big = video("b.mp4", 8, 1920, 1080, 900000);
        // A maxWidth of 320 is already the lowest tier, so the single 4 MB result is kept even
        // though it is over the limit.
        assertEquals(4 * MB, compress(new VideoCompressor(false, 320, 1), big));
        // Both runs end on the same three reports, 79, 80 and 100.
        assertEquals(Arrays.asList(79, 80, 100), progress.subList(progress.size() - 3, progress.size()));
        // Below 320 the target is the given width itself, and that case is not retried either.
        assertEquals(4 * MB, compress(new VideoCompressor(false, 200, 1), big));
        assertEquals(Arrays.asList(79, 80, 100), progress.subList(progress.size() - 3, progress.size()));
    }

    private static String video(String name, int mb, int width, int height, int bitrate) throws Exception {
        // The size argument is in KB, so mb * 1024 makes a file of mb megabytes.
        String path = PickerMedia.writeBytes(name, mb * 1024);
        // Metadata is keyed by path, so when the compressor reads this file through
        // MediaMetadataRetriever it sees these dimensions and this bitrate.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "" + bitrate);
        return path;
    }

    /**
     * Size of the compressed file (progress holds the reports); fails on an error.
     */
    private long compress(VideoCompressor compressor, String path) throws Exception {
        final String[] result = new String[1];
        progress.clear();
        compressor.startCompress(path, new VideoCompressor.CompressCallback() {
            @Override
            public void onSuccess(String out) {
                result[0] = out;
            }

            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onError(String message) {
                // Any reported error fails the test where the callback runs, instead of leaving
                // result unset.
                throw new AssertionError(message);
            }
        });
        return new File(Fixtures.await(() -> result[0])).length();
    }
}
