/*
 * Reads media from MediaStore off the main thread and keeps the result as two shared lists of
 * groups, one for images and one for videos. The picker and preview screens read these lists by
 * index. load() queries on a new thread, then replaces a list's contents on the main thread, so
 * the lists change only there. The lists start empty, so callers must wait for onLoaded before
 * reading group 0.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrenex.app.ui.picker.imagepicker.util.MainThread;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Process-wide holder of the media groups the picker reads; the first group of each list holds
 * all items.
 */
public class PickerManager {

    /**
     * The instance is created lazily, and the synchronized getter ensures only one exists even if
     * two threads call it first.
     */
    private static PickerManager instance;

    private final ArrayList<PickerGroup> imageGroups = new ArrayList<>();
    private final ArrayList<PickerGroup> videoGroups = new ArrayList<>();

    private PickerManager() {
    }

    public static synchronized PickerManager getInstance() {
        if (instance == null) {
            instance = new PickerManager();
        }
        return instance;
    }

    /**
     * This returns the live list, not a copy, and PickerActivity inserts captured items into it.
     */
    public ArrayList<PickerGroup> getImageGroups() {
        return imageGroups;
    }

    public ArrayList<PickerGroup> getVideoGroups() {
        return videoGroups;
    }

    /**
     * Reads the device's images (or videos) from MediaStore on a worker thread, newest first,
     * into "全部" and one group per folder; rows whose file is gone are left out. The groups are
     * replaced and onLoaded runs on the main thread.
     */
    public void load(final Context context, final boolean video, final Runnable onLoaded) {
        // Each call starts its own thread. Two overlapping loads both replace the list, and the
        // one that finishes last decides its contents.
        new Thread() {
            @Override
            public void run() {
                final ArrayList<PickerGroup> groups = query(context, video);
                // clear and addAll keep the same list object that callers already hold, so
                // references taken earlier see the new groups.
                MainThread.getHandler().post(() -> {
                    ArrayList<PickerGroup> target = video ? videoGroups : imageGroups;
                    target.clear();
                    target.addAll(groups);
                    onLoaded.run();
                });
            }
        }.start();
    }

    private ArrayList<PickerGroup> query(Context context, boolean video) {
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The last column is the video's duration or the image's rotation.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                video ? MediaStore.Video.Media.DURATION : MediaStore.Images.Media.ORIENTATION};
        PickerGroup all = new PickerGroup();
        all.name = "全部";
        LinkedHashMap<String, PickerGroup> folders = new LinkedHashMap<>();
        // There is no selection and the sort is by modification time, newest first. So every row
        // comes back, and the all-items group is ordered newest first.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        // A null cursor yields just an empty "全部" group.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                item.path = cursor.getString(0);
                // Rows with no path, or whose path is not an existing regular file, are skipped,
                // so every item points at a file that existed at query time.
                if (item.path == null || !new File(item.path).isFile()) {
                    continue;
                }
                item.width = cursor.getInt(1);
                item.height = cursor.getInt(2);
                if (video) {
                    // Column 4 follows the projection: the duration in milliseconds for videos,
                    // the rotation in degrees for images.
                    item.duration = cursor.getLong(4);
                } else {
                    item.orientation = cursor.getInt(4);
                }
                all.items.add(item);
                // Items are grouped by bucket display name. The LinkedHashMap keeps folders in the
                // order their newest item appears, and a null name forms a group of its own.
                PickerGroup folder = folders.get(cursor.getString(3));
                if (folder == null) {
                    folder = new PickerGroup();
                    folder.name = cursor.getString(3);
                    folders.put(folder.name, folder);
                }
                folder.items.add(item);
            }
            cursor.close();
        }
        ArrayList<PickerGroup> groups = new ArrayList<>();
        // The all-items group always comes first, which is why the screens read index 0.
        groups.add(all);
        groups.addAll(folders.values());
        return groups;
    }
}
