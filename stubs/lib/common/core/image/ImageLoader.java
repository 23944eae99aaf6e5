/*
 * Stand-in for the outside image loader library (served by no registry). The first commit loaded
 * images under three names (lib.common.core.image.ImageLoader, base.common.core.image.ImageLoader
 * and lib.core.common.cache.AppCache.loadImage); this is the one loader. It reads local files,
 * downloads http(s) and protocol-relative ("//host/...") URLs with HttpURLConnection into its
 * cache (getCacheFile, in AppCache.dir()), hands GIFs over as bytes and takes video frames with
 * MediaMetadataRetriever. Work runs on background threads; listeners are called on the main
 * thread.
 */
package lib.common.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.common.core.image.listener.GifLoadListener;
import lib.common.core.image.listener.ImageLoadListener;
import lib.core.common.cache.AppCache;
import lib.core.common.tools.Md5Utils;

public final class ImageLoader {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ImageLoader() {
    }

    /**
     * Loads and decodes the image at url (a file path, file:// or http(s) URL).
     */
    public static void loadImage(String url, View view, ImageLoadListener listener) {
        loadImage(url, view, null, 0, listener);
    }

    /**
     * Loads and decodes the image at url with the decode options' inPreferredConfig and
     * inSampleSize (options may be null), turned by orientation degrees.
     */
    public static void loadImage(final String url, final View view, final BitmapFactory.Options options,
                                 final int orientation, final ImageLoadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String reason;
                try {
                    File file = fetch(url);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    if (options != null) {
                        opt.inPreferredConfig = options.inPreferredConfig;
                        opt.inSampleSize = options.inSampleSize;
                    }
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    reason = bitmap == null ? "not an image: " + url : null;
                    if (bitmap != null && orientation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } catch (Exception e) {
                    reason = String.valueOf(e.getMessage());
                }
                deliver(url, view, bitmap, reason, listener);
            }
        });
    }

    /**
     * Reads the GIF at url (downloaded into its cache file first for http URLs) and hands over its
     * bytes.
     */
    public static void loadGif(final String url, final View view, final GifLoadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                String reason = null;
                try {
                    data = readAll(fetch(url));
                } catch (Exception e) {
                    reason = String.valueOf(e.getMessage());
                }
                final byte[] bytes = data;
                final String failure = reason;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (bytes != null) {
                            listener.onLoadComplete(url, view, bytes);
                        } else {
                            listener.onLoadFailed(url, view, failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the video's frame at timeUs (microseconds) as a bitmap.
     */
    public static void loadVideoFrame(final String path, final View view, final long timeUs,
                                      final ImageLoadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String reason;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(path);
                    bitmap = mmr.getFrameAtTime(timeUs);
                    reason = bitmap == null ? "no frame: " + path : null;
                } catch (Exception e) {
                    reason = String.valueOf(e.getMessage());
                } finally {
                    try {
                        mmr.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                deliver(path, view, bitmap, reason, listener);
            }
        });
    }

    /**
     * The file in AppCache.dir() that holds (or will hold) the downloaded bytes of url.
     */
    public static File getCacheFile(String url) {
        return new File(AppCache.dir(), Md5Utils.md5(url));
    }

    private static void deliver(final String key, final View view, final Bitmap bitmap, final String reason,
                                final ImageLoadListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    listener.onLoadComplete(key, view, bitmap);
                } else {
                    listener.onLoadFailed(key, view, reason);
                }
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The local file of url: the file itself, or for an http(s) URL its cache file, downloaded
     * when not cached yet.
     */
    private static File fetch(String url) throws IOException {
        if (url == null || url.length() == 0) {
            throw new IOException("empty url");
        }
        String address = url.startsWith("//") ? "http:" + url : url;
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            File file = new File(address.startsWith("file://") ? address.substring(7) : address);
            if (!file.isFile()) {
                throw new IOException("no such file: " + url);
            }
            return file;
        }
        File cache = getCacheFile(url);
        if (cache.isFile()) {
            return cache;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            File part = new File(cache.getPath() + ".part");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(cache)) {
                throw new IOException("cannot write " + cache);
            }
            return cache;
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
