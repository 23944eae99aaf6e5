/*
 * Compresses a video on a background thread to fit a maximum long edge and a size limit in KB, and
 * builds JPEG thumbnails for a list of videos. startCompress resets per-run flags and calls
 * compressVideo, which reads metadata, picks a resolution tier through pickResolution, runs
 * SiliCompressor and checks the output size. If the output is too large, compressVideo deletes it
 * and recurses with the next smaller tier. levelIndex, baseProgress and lastProgress carry the
 * tier and progress from pass to pass. Results are posted through handlers rather than called on
 * the worker thread.
 */
package com.syrenex.app.ui.picker.imagepicker;

import common.core.support.io.FileSaver;
import lib.core.common.log.Logger;
import common.core.support.storage.AppStorage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.iceteck.silicompressorr.SiliCompressor;
import com.iceteck.silicompressorr.videocompression.e;
import com.fc.tjlib.base.AppContext;
import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;
import com.syrenex.app.ui.picker.imagepicker.util.MainThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoCompressor {
    /**
     * Handler on the main looper; only fetchThumbnails uses it to deliver results.
     */
    private final Handler mainHandler;

    public interface ThumbnailCallback {
        void onSuccess(String result);

        void onError(String message);
    }

    public interface CompressCallback {
        void onSuccess(String path);

        void onProgress(int progress);

        void onError(String message);
    }

    /**
     * Filled by extractVideoInfo, whose fields stay at 0 when a metadata read fails partway. The
     * caller sets size separately as formatted text.
     */
    public static class VideoInfo {
        public String filePath;
        public long duration;
        public int height;
        public int width;
        public long rate;
        public int rotation;
        public String size;

        /**
         * Builds a one-line summary, logs it and also returns it.
         */
        public String describe(String prefix) {
            String ret = prefix + ",filePath:" + filePath + ",height:" + height + ",width:" + width + ",rotation:" + rotation + ",rate:" + rate + ",size:" + size + ",duration:" + duration;
            Logger.log(ret);
            return ret;
        }
    }


    /**
     * Long-edge tiers in descending order. bitrates is matched by index and levelIndex indexes
     * both, so tier 2 (640) encodes at 450000.
     */
    private final int[] resolutions = new int[]{1280, 1080, 640, 320};
    private final int[] bitrates = new int[]{1200000, 1000000, 450000, 450000};
    private final boolean useBase64;
    private final int maxWidth;
    private final int maxSizeKb;
    private CompressCallback listener;
    /**
     * True until the first retry; it selects which progress formula onProgress uses.
     */
    private boolean singlePass;
    /**
     * Written by cancel on the caller's thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private int passCount;
    /**
     * Last value reported, used to skip duplicate progress reports.
     */
    private int lastProgress = -1;
    /**
     * Tier chosen by pickResolution; -1 when maxWidth is below the smallest tier. Each retry
     * increments it.
     */
    private int levelIndex;
    /**
     * Progress floor for later passes: up to 80 after the first pass, plus 5 for each retry after
     * the first.
     */
    private int baseProgress = 0;
    private int roundOffset = 0;

    /**
     * A maxWidth of 0 or less means no limit: thumbnails are not scaled and tier selection starts
     * at 1280. A maxSizeKb of 0 or less turns off the size checks in both compressBitmap and
     * compressVideo.
     */
    VideoCompressor(boolean useBase64, int maxWidth, int maxSizeKb) {
        this.useBase64 = useBase64;
        this.maxWidth = maxWidth;
        this.maxSizeKb = maxSizeKb;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Encodes at quality 100. If maxSizeKb is set, it then re-encodes 5 points lower each loop
     * until the output fits or quality reaches 40. Example: maxSizeKb 100 and a 180 KB first
     * encode try 95, 90 and so on, stopping at the first fit or at 40. The input bitmap is
     * recycled, so callers must not use it afterwards. Returns null for null input or if anything
     * throws.
     */
    private byte[] compressBitmap(boolean isPNG, Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        byte[] result = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            int quality = 100;
            bitmap.compress(format, 100, stream);
            if (maxSizeKb > 0) {
                while (true) {
                    if (quality <= 40 || stream.toByteArray().length / 1024 <= maxSizeKb) {
                        break;
                    }
                    stream.reset();
                    quality -= 5;
                    bitmap.compress(format, quality, stream);
                }
            }
            bitmap.recycle();
            result = stream.toByteArray();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fits the long edge to maxWidth and scales the short edge by the same factor, truncating the
     * result. Example: 1920x1080 with maxWidth 640 uses factor 640/1920 and gives 640x360;
     * portrait 1080x1920 gives 360x640.
     */
    private Rect computeScaledRect(int originalWidth, int originalHeight) {
        Rect rect;
        if (originalHeight > originalWidth) {
            rect = new Rect(0, 0, (int) (originalWidth * ((float) maxWidth / originalHeight)), maxWidth);
        } else {
            rect = new Rect(0, 0, maxWidth, (int) (originalHeight * ((float) maxWidth / originalWidth)));
        }
        return rect;
    }

    /**
     * Draws the whole source into a new ARGB_4444 bitmap of the fitted size with bitmap filtering;
     * the source bitmap is left as is.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        Rect originalRect = new Rect(0, 0, originalWidth, originalHeight);
        Rect scaledRect = computeScaledRect(originalWidth, originalHeight);
        Bitmap tmp = Bitmap.createBitmap(scaledRect.width(), scaledRect.height(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(tmp);
        canvas.drawBitmap(bitmap, originalRect, scaledRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return tmp;
    }

    /**
     * 根据视频长边选择目标分辨率档位，返回目标长边，0 表示不缩放
     */
    private int pickResolution(int max) {
        int level;
        int expect;

        // Starting level is the largest tier not above maxWidth, or tier 0 when maxWidth is unset.
        // A maxWidth below 320 gives level -1.
        if (maxWidth > 0) {
            if (maxWidth >= resolutions[0]) {
                level = 0;
            } else if (maxWidth >= resolutions[1]) {
                level = 1;
            } else if (maxWidth >= resolutions[2]) {
                level = 2;
            } else if (maxWidth >= resolutions[3]) {
                level = 3;
            } else {
                level = -1;
            }
        } else {
            level = 0;
        }
        // For level -1 the target is maxWidth itself, or 0 when the long edge is already smaller.
        // Otherwise the loop steps down until a tier fits within the long edge; if none fits,
        // level is pinned to 3 and the target is 0. Example: maxWidth 1000 and a 720 long edge
        // start at level 2, 720 ≥ 640, so the result is 640. A 300 long edge steps past every tier
        // and returns 0 with level 3.
        if (level == -1) {
            expect = maxWidth;
            if (max < maxWidth) {
                expect = 0;
            }
        } else {
            for (; level < 4; level++) {
                if (max >= resolutions[level]) {
                    break;
                }
            }
            if (level >= 4) {
                level = 3;
            }
            if (max >= resolutions[level]) {
                expect = resolutions[level];
            } else {
                expect = 0;
            }
        }
        // compressVideo reads this to pick the bitrate and to step to the next tier on a retry.
        levelIndex = level;
        return expect;
    }

    private String buildThumbnailPath(String srcPath) {
        // Name comes from the current time in milliseconds and is placed under AppStorage.dir().
        String fileName = "thumbnail_video_" + System.currentTimeMillis() + ".jpg";
        Logger.debug("tag", "fileName==" + fileName);
        return AppStorage.dir() + "/" + fileName;
    }

    /**
     * 提取视频参数信息
     */
    private VideoInfo extractVideoInfo(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        VideoInfo info = new VideoInfo();
        // A missing key makes Integer.valueOf or Long.valueOf throw on null, which stops the reads
        // at that point. Fields not yet set stay 0, and the info is still returned.
        try {
            info.filePath = filePath;
            mmr.setDataSource(filePath);
            info.height = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.width = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.rate = Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            info.rotation = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            info.duration = Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // release sits in finally so the retriever is freed even after a failed read.
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Takes a representative frame and scales it down when either side exceeds maxWidth. It then
     * JPEG-compresses the frame and returns Base64 text or the result of FileSaver.saveBytes. It
     * is null when a step throws or compression yields no data.
     */
    private String createThumbnail(String path) {
        String result = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            Logger.log(
                    "height:" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) +
                            ",width:" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            + ",bitrate:" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            );
            Bitmap bitmap = mmr.getFrameAtTime();
            if (this.maxWidth > 0 && (this.maxWidth < bitmap.getWidth() || this.maxWidth < bitmap.getHeight())) {
                bitmap = scaleBitmap(bitmap);
            }
            byte[] data = compressBitmap(false, bitmap);
            if (null == data) {
                return result;
            }
            if (useBase64) {
                // NO_WRAP keeps the encoded text on one line with no line breaks.
                result = Base64.encodeToString(data, Base64.NO_WRAP);
            } else {
                String thumbnailPath = buildThumbnailPath(path);
                result = FileSaver.saveBytes(thumbnailPath, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 压缩视频
     */
    private void compressVideo(final String videoPath, boolean isAfterCheck) {
        Logger.log("video path：" + videoPath);
        VideoInfo info = extractVideoInfo(videoPath);
        info.size = FileUtils.getFormattedSize(videoPath);
        info.describe("压缩前：");
        int newW, newH;
        newW = info.width;
        newH = info.height;
        int longSize = Math.max(newW, newH);
        int expect;
        // A retry moves one tier smaller without rechecking the long edge. Example: a first pass
        // at 1080 retries at 640 with bitrate 450000; past the last tier the target is 0.
        if (isAfterCheck) {
            if (++levelIndex < 4) {
                expect = resolutions[levelIndex];
            } else {
                expect = 0;
            }
        } else {
            Logger.log("max:" + longSize);
            expect = pickResolution(longSize);
        }
        Logger.log("destLen:" + expect);
        float scale = 1;
        int bitrate = 450000;
        // A target of 0 keeps the source size at bitrate 450000. Otherwise the long edge becomes
        // the target and the short edge is divided by the same ratio. Example: 1920x1080 with
        // target 1280 gives scale 1.5, then 1280x720 at 1200000. Level -1 keeps 450000.
        if (expect != 0) {
            scale = (float) longSize / expect;
            if (newW > newH) {
                newW = expect;
                newH = (int) (newH / scale);
            } else {
                newW = (int) (newW / scale);
                newH = expect;
            }
            if (levelIndex != -1) {
                bitrate = bitrates[levelIndex];
            }
        }
        Logger.log("压缩 newW：" + newW + " newH：" + newH);
        // Odd sizes are raised by one so both are even; for example, 853 becomes 854.
        if (newW % 2 != 0) {
            newW += 1;
        }
        if (newH % 2 != 0) {
            newH += 1;
        }

        // Output goes to a temp folder under the app's external files directory, created on
        // demand.
        final File dir = new File(AppContext.get().getExternalFilesDir("qiqiVideo").getAbsolutePath() + File.separator + "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final String newF;
        try {
            // The value of this chain is taken as the output file path and is read back for the
            // size checks below.
            newF = SiliCompressor.with(AppContext.get()).c(new e() {

                @Override
                public void a() {
                    MainThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onProgress(int progress) {
                    // Worked out here on the compressing thread, in step with the passes; only the
                    // report is posted. On the first pass, raw progress is forwarded up to 80.
                    // Later passes add at most 5 (progress/20) on top of baseProgress.
                    if (singlePass) {
                        // On the first pass, raw values above 80 are never reported; 100 is posted
                        // only after the size check.
                        if (progress <= 80 && lastProgress != progress) {
                            baseProgress = progress;
                            lastProgress = progress;
                            Logger.log("压缩 第" + passCount + "次，通知进度：" + baseProgress);
                            postProgress(baseProgress);
                        }
                    } else {
                        // Example: with baseProgress 80, a raw 60 reports 83.
                        int tmpProgress = baseProgress + (progress / 20);
                        if (lastProgress != tmpProgress) {
                            lastProgress = tmpProgress;
                            Logger.log("压缩 第" + passCount + "次，通知进度：" + lastProgress);
                            postProgress(tmpProgress);
                        }
                    }
                }
            }).compressVideo(videoPath, dir.getAbsolutePath(), newW, newH, bitrate);
        } catch (Exception ex) {
            // The error is not reported once cancel() has been called.
            Logger.error("tag", "压缩失败：" + ex.getMessage());
            ex.printStackTrace();
            MainThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !cancelled) {
                        listener.onError(ex.getCause() + "_" + ex.getMessage());
                    }
                }
            });
            return;
        }
        // A cancel during compression ends the run here with no further callback.
        if (cancelled) {
            return;
        }
        VideoInfo info2 = extractVideoInfo(newF);
        info2.size = FileUtils.getFormattedSize(newF);
        info2.describe("压缩后：");

        // Size in whole KB, truncated.
        long newSize = FileUtils.getFileSize(newF) / 1024;
        final long expectSize = maxSizeKb;
        Logger.log("压缩 kb check: current:" + newSize + ",expect:" + expectSize);

        // An output under 50 KB counts as a failed compression and is reported through onError.
        if (newSize < 50) {
            MainThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError("压缩失败，请检查压缩配置");
                    }
                }
            });
            return;
        } else if (expectSize > 0
                && (expectSize + 2 * 1024) < newSize) {
            // A retry needs the output to exceed maxSizeKb by more than 2048 KB, a smaller tier to
            // remain, and a starting level other than -1. Example: maxSizeKb 10240 and a 13000 KB
            // output at tier 1 give 12288 < 13000, so it retries at tier 2.
            if (levelIndex != -1
                    && levelIndex + 1 < resolutions.length) {
                Logger.log("压缩 需要再次压缩");
                lastProgress = 0;

                // The first retry keeps baseProgress as the first pass left it, and later retries
                // add 5. Clearing singlePass switches onProgress to the offset formula. The
                // oversized file is deleted, and each pass recompresses the original source, not
                // the previous output.
                if (!singlePass) {
                    baseProgress += 5;
                }
                Logger.log("压缩 第" + passCount + "次，通知进度：" + baseProgress);
                postProgress(baseProgress);
                singlePass = false;
                lastProgress = baseProgress;
                passCount++;
                FileUtils.deleteFile(newF);
                compressVideo(videoPath, true);
                return;
            }
            Logger.log("压缩 分辨率已是最低");
        }

        // Reached when the size fits, maxSizeKb is unset, or no smaller tier is left; in that last
        // case the oversized output is still returned. Progress 100 is posted before success.
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(100);
                }
            }
        });

        Logger.log("压缩 完毕");
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(newF);
                }
            }
        });
    }

    /**
     * Posts one progress report to the listener; the value is fixed when posted.
     */
    private void postProgress(final int progress) {
        MainThread.getHandler().post(() -> {
            if (listener != null) {
                listener.onProgress(progress);
            }
        });
    }

    /**
     * Sets the flag checked before reporting errors and after compression returns, then makes a
     * further call on the SiliCompressor instance.
     */
    void cancel() {
        cancelled = true;
        SiliCompressor.with(AppContext.get()).a();
    }

    /**
     * Resets per-run state. An exception on the worker is reported through onError.
     */
    void startCompress(final String videoPath, final CompressCallback callback) {
        // listener is shared with compressVideo. singlePass and passCount put onProgress and the
        // logging back into first-pass mode.
        listener = callback;
        singlePass = true;
        cancelled = false;
        passCount = 1;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // An empty or null path is reported as an error without starting compression.
                    if (!TextUtils.isEmpty(videoPath)) {
                        compressVideo(videoPath, false);
                    } else {
                        MainThread.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onError("待压缩视频文件路径不能为空");
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MainThread.getHandler().post(() -> {
                        if (callback != null && !cancelled) {
                            callback.onError(e.getCause() + "_" + e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Each item yields one entry with pic (Base64 text or a saved path) and srcPath, gathered
     * under videoArr. A failed thumbnail still adds an entry, just without a usable pic. Only an
     * empty input list leads to onError. An exception inside the loop is printed, and no callback
     * runs.
     */
    void fetchThumbnails(final ArrayList<ImageItem> videoInfoList, final ThumbnailCallback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject result = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    for (ImageItem item : videoInfoList) {
                        String thumbnail = createThumbnail(item.path);
                        JSONObject entry = new JSONObject();
                        entry.put("pic", thumbnail);
                        entry.put("srcPath", item.path);
                        jsonArray.put(entry);
                    }
                    if (jsonArray.length() > 0) {
                        result.put("videoArr", jsonArray);
                        if (callback != null) {
                            Logger.log("get video thumbnail ok");
                            mainHandler.post(() -> callback.onSuccess(result.toString()));
                        }
                    } else {
                        if (callback != null) {
                            Logger.log("get video thumbnail error");
                            mainHandler.post(() -> callback.onError("获取失败"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
