/*
 * Turns image files into smaller encoded images on a background thread and reports them as one
 * JSON string on the main thread. generateThumbnails loops over the items and calls
 * createThumbnail for each one. createThumbnail reads the image bounds, then picks one of three
 * decode-and-compress paths depending on maxEdge and maxKb. It returns either Base64 text or the
 * result of saving the bytes to app storage. The decode and compress helpers return null on
 * failure, and such images are left out of the result.
 */
package com.syrenex.app.ui.picker.imagepicker;

import common.core.support.storage.AppStorage;
import lib.core.common.log.Logger;
import common.core.support.io.FileSaver;

import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThumbnailBuilder {

    private final int[]     sizeLevels               = new int[]{1280, 960, 640};
    private final int[]     byteLimits               = new int[]{1200000, 900000, 450000};
    private final boolean   base64Output;
    private final int       maxEdge;
    private final int       maxKb;
    /**
     * Bound to the main looper so both callback methods run on the UI thread.
     */
    private final Handler   mainHandler;
    /**
     * Static, so the suffix in buildOutputPath stays unique across every builder in the process.
     */
    private static final AtomicInteger fileCount = new AtomicInteger();

    /**
     * A maxEdge or maxKb of zero or less switches that limit off; together they choose the path in
     * createThumbnail.
     */
    ThumbnailBuilder(boolean base64Output, int maxEdge, int maxKb) {
        this.base64Output = base64Output;
        this.maxEdge = maxEdge;
        this.maxKb = maxKb;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    private byte[] compressBitmap(boolean isPng, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                Bitmap.CompressFormat format = isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                int quality = 100;
                bitmap.compress(format, quality, outputStream);
                // The size check uses whole kilobytes, so with maxKb 100 an output of 103,000
                // bytes (100 KB after integer division) is accepted.
                if (this.maxKb > 0) {
                    // Quality drops by 5 from 100 and stops once it reaches 40, so the result can
                    // still exceed maxKb. Android ignores quality for lossless PNG, so a PNG that
                    // is too large runs all the way to 40.
                    while(quality > 40 && outputStream.toByteArray().length / 1024 > this.maxKb) {
                        outputStream.reset();
                        quality -= 5;
                        bitmap.compress(format, quality, outputStream);
                    }
                }

                // The bitmap is recycled here, so callers must not use it after this call.
                bitmap.recycle();
                byte[] data = outputStream.toByteArray();
                outputStream.close();
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    void generateThumbnails(final ArrayList<ImageItem> items, final ThumbnailBuilder.ThumbnailCallback callback) {
        (new Thread() {
            // A new thread is started on each call. An exception while building the JSON is only
            // printed, and then no callback is invoked.
            public void run() {
                super.run();

                try {
                    JSONObject res = new JSONObject();
                    JSONArray picArr = new JSONArray();
                    Iterator<ImageItem> iterator = items.iterator();

                    while(iterator.hasNext()) {
                        ImageItem item = iterator.next();
                        String thumb = createThumbnail(item.path);
                        // Images that failed are skipped so one bad file does not fail the batch.
                        if (!TextUtils.isEmpty(thumb)) {
                            JSONObject entry = new JSONObject();
                            entry.put("pic", thumb);
                            entry.put("srcPath", item.path);
                            picArr.put(entry);
                        }
                    }

                    // onSuccess receives {"picArr":[{"pic":..., "srcPath":...}]}; onError is
                    // called only when no image succeeded.
                    if (picArr.length() > 0) {
                        res.put("picArr", picArr);
                        if (callback != null) {
                            Logger.log("getPic  ok");
                            mainHandler.post(() -> callback.onSuccess(res.toString()));
                        }
                    } else if (callback != null) {
                        Logger.log("getPic  error");
                        mainHandler.post(() ->
                                callback.onError("\u83b7\u53d6\u5931\u8d25"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private String createThumbnail(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            // Missing paths and directories give null without any decoding.
            if (file.exists() && file.isFile()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reads only outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    byte[] thumbBytes;
                    // With maxEdge set, images are sampled, resized and size-limited. With only
                    // maxKb set, images are sampled by ratio and size-limited. Otherwise they are
                    // sampled by ratio and encoded once at quality 60.
                    if (this.maxEdge > 0) {
                        options.inSampleSize = this.calcSampleSize(width, height);
                        options.inJustDecodeBounds = false;
                        Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
                        // The power-of-two sample usually leaves the longer side above maxEdge, so
                        // this exact resize normally runs.
                        if (this.maxEdge < bm.getWidth() || this.maxEdge < bm.getHeight()) {
                            bm = this.scaleBitmap(bm);
                        }

                        // PNG is chosen by a case-insensitive "png" suffix on the path; every
                        // other file is encoded as JPEG.
                        thumbBytes = this.compressBitmap(imagePath.toLowerCase(Locale.getDefault()).endsWith("png"), bm);
                    } else if (this.maxKb > 0) {
                        Bitmap bm = this.decodeSampled(imagePath, width, height);
                        thumbBytes = this.compressBitmap(imagePath.toLowerCase(Locale.getDefault()).endsWith("png"), bm);
                    } else {
                        Bitmap bm = this.decodeSampled(imagePath, width, height);
                        thumbBytes = this.compressLowQuality(imagePath, bm);
                    }

                    if (thumbBytes != null) {
                        if (this.base64Output) {
                            // Base64.NO_WRAP keeps the string on one line.
                            return Base64.encodeToString(thumbBytes, Base64.NO_WRAP);
                        } else {
                            String outPath = this.buildOutputPath(imagePath);
                            return FileSaver.saveBytes(outPath, thumbBytes);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private Rect computeTargetRect(int srcWidth, int srcHeight) {
        // The longer side becomes maxEdge and the other side scales with it, truncated. For
        // example, 2000x1500 with maxEdge 1000 gives 1000x750; a square image takes the width
        // branch.
        if (srcHeight > srcWidth) {
            float scale = (float)this.maxEdge / srcHeight;
            return new Rect(0, 0, (int)(srcWidth * scale), this.maxEdge);
        } else {
            float scale = (float)this.maxEdge / srcWidth;
            return new Rect(0, 0, this.maxEdge, (int)(srcHeight * scale));
        }
    }

    // Largest power of two that still keeps the longer side above maxEdge.
    private int calcSampleSize(int width, int height) {
        int max = Math.max(width, height);
        int sampleSize = 1;
        int scale = 1;

        // Example: a longer side of 4000 with maxEdge 1000 returns 2, so the image decodes at
        // 2000. A side already at or under maxEdge returns 1.
        while(max / scale > this.maxEdge) {
            sampleSize = scale;
            scale *= 2;
        }

        return sampleSize;
    }

    private Bitmap scaleBitmap(Bitmap src) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        Rect dstRect = this.computeTargetRect(srcWidth, srcHeight);
        // ARGB_4444 uses half the memory of ARGB_8888 at the cost of colour depth.
        Bitmap outBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(outBitmap);
        // FILTER_BITMAP_FLAG smooths the downscale.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, srcRect, dstRect, paint);
        return outBitmap;
    }

    private String buildOutputPath(String source) {
        // Produces names like thumbnail_image_<millis>_<count>.<ext> in the AppStorage directory.
        String ext = FileUtils.getExtension(source);
        // The count keeps two thumbnails built in the same millisecond apart.
        String fileName = "thumbnail_image_" + System.currentTimeMillis() + "_" + fileCount.incrementAndGet() + "." + ext;
        Logger.debug("tag", "fileName==" + fileName);
        String dir = AppStorage.dir();
        return dir + "/" + fileName;
    }

    private Bitmap decodeSampled(String imagePath, int srcWidth, int srcHeight) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Returns null on failure; compressBitmap then returns null as well.
            opt.inSampleSize = this.computeSampleRatio(srcWidth, srcHeight);
            return BitmapFactory.decodeFile(imagePath, opt);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] compressLowQuality(String imagePath, Bitmap bitmap) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Quality is fixed at 60 with no size loop. A null bitmap throws here and the catch
            // turns it into a null result.
            bitmap.compress(imagePath.toLowerCase(Locale.getDefault()).endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, outputStream);
            bitmap.recycle();
            byte[] data = outputStream.toByteArray();
            outputStream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Picks a sample size from the aspect ratio and the longer side.
    private int computeSampleRatio(int srcWidth, int srcHeight) {
        // Odd sizes are rounded up to even before the ratio is taken.
        if (srcWidth % 2 == 1) {
            ++srcWidth;
        }

        if (srcHeight % 2 == 1) {
            ++srcHeight;
        }

        int max = Math.max(srcWidth, srcHeight);
        int min = Math.min(srcWidth, srcHeight);
        float ratio = (float)min / max;
        // Near-square band, ratio above 9:16. For example, 4000x3000 gives ratio 0.75 and sample
        // 2, while 1600x1200 gives 1.
        if (ratio <= 1.0F && ratio > 0.5625F) {
            if (max < 1664) {
                return 1;
            } else if (max < 4990) {
                return 2;
            } else if (max > 4990 && max < 10240) {
                return 4;
            } else {
                // For very large sides the factor is max/1280, so a longer side of 12800 gives 10.
                int factor = max / 1280;
                return factor != 0 ? factor : 1;
            }
        } else if (ratio <= 0.5625D && ratio > 0.5D) {
            // Between 1:2 and 9:16 the factor is max/1280, at least 1.
            int factor = max / 1280;
            return factor != 0 ? factor : 1;
        } else {
            // Narrower than 1:2 this is about ceil(min/1280). For example, 6000x2000 gives 2.
            return (int)Math.ceil(max / (1280.0D / ratio));
        }
    }

    /**
     * onSuccess receives the JSON text built in generateThumbnails; onError receives a fixed
     * message.
     */
    public interface ThumbnailCallback {
        void onSuccess(String msg);
        void onError(String errMsg);
    }
}
