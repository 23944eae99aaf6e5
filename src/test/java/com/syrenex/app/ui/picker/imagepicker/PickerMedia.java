/*
 * Serves picker test media. install registers this provider under authority media with an empty
 * list, addRow records files written by writeJpeg or writeBytes, and query answers with those rows
 * as a cursor. The rows list is static, so rows added from test code reach the provider instance
 * Robolectric creates, and they persist until the next install. Only query has behaviour; writes
 * are accepted and ignored.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test media: files written under the app's external files folder and their rows in a MediaStore
 * provider (authority "media") that answers PickerManager's queries.
 */
public class PickerMedia extends ContentProvider {

    /**
     * Each row maps projection column names to values, plus a Boolean under the key video that
     * query filters on.
     */
    private static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Registers the provider with no rows; call before the picker starts. */
    public static void install() {
        // Clearing first keeps rows from an earlier test out of this one.
        rows.clear();
        Robolectric.setupContentProvider(PickerMedia.class, "media");
    }

    public static void addRow(boolean video, String path, int width, int height, String bucket) {
        Map<String, Object> row = new HashMap<>();
        row.put("video", video);
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.WIDTH, width);
        row.put(MediaStore.MediaColumns.HEIGHT, height);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        rows.add(row);
    }

    /** A JPEG of width x height (a smooth gradient, or noise when noisy). */
    public static String writeJpeg(String name, int width, int height, boolean noisy) throws Exception {
        int[] pixels = new int[width * height];
        // A fixed seed makes the noise repeatable between runs.
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Gradient pixels are opaque, with green rising by column: for width 600, column 300
            // gives 300 * 255 / 600 = 127.
            pixels[i] = noisy ? random.nextInt() | 0xFF000000 : 0xFF000000 | ((i % width) * 255 / width) << 8;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = file(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    public static String writeBytes(String name, int kb) throws Exception {
        File file = file(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file is zero-filled and kb * 1024 bytes long, so writeBytes(name, 4096) gives
            // 4194304 bytes.
            out.write(new byte[kb * 1024]);
        }
        return file.getAbsolutePath();
    }

    private static File file(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), name);
        // Names may contain folders, such as Camera/a.jpg, so parent folders are created under the
        // DCIM external files folder.
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Image and video queries are told apart only by the uri path; selection, its arguments
        // and sort order are ignored, so rows come back in insertion order.
        boolean video = uri.getPath().contains("video");
        for (Map<String, Object> row : rows) {
            if (row.get("video").equals(video)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns a row lacks come back null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
