/*
 * Shows the current group's media in a grid with a camera cell at position 0, and reports the
 * user's choice through the activity result. restoreState binds the layout and the taps.
 * setupViews must come after it, because it updates confirmButton. setupViews then asks for
 * storage. A grant makes PickerManager read the media on a worker thread, and its main-thread
 * callback attaches the adapter. The selection itself lives in SelectionManager, which the preview
 * screens share. This screen therefore only redraws the numbering and the confirm button when the
 * preview reports a change. Finishing goes through finishOk or finishCancel, which set the result
 * before onExit.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.xyouxi.cysh.R;

import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.preview.PicPreviewAcitvity;
import com.syrenex.app.ui.picker.imagepicker.preview.VideoPreviewActivity2;
import com.syrenex.app.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Locale;

import lib.common.core.image.ImageLoader;
import lib.common.core.image.listener.ImageLoadListener;
import lib.common.core.toast.ToastUtil;

/**
 * The picker screen that ImagePickerBridge starts for images or videos. With storage permission it
 * shows the first of PickerManager's groups (all media) behind a camera entry, numbers the
 * selected items, opens the preview at a tapped item (where the selection changes) and finishes
 * with RESULT_OK on confirm, here or in the preview.
 */
public class PickerActivity extends BaseActivity {

    /**
     * This code must differ from the codes CameraLauncher uses, because every result is offered to
     * both in onActivityResult.
     */
    private static final int REQUEST_PREVIEW = 544;

    /**
     * Grid cells decode at a quarter of the side.
     */
    private static final BitmapFactory.Options gridLoadOption = new BitmapFactory.Options();

    static {
        // A sample size of 4 decodes a 4000x3000 photo as 1000x750, which is one sixteenth of the
        // pixels.
        gridLoadOption.inSampleSize = 4;
        // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. A 1000x750 cell bitmap
        // then takes 1,500,000 bytes.
        gridLoadOption.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Videos when the page sent PickerOptions (SelectionManager holds no PickerParams).
     */
    private boolean videoMode;
    private GridView gridView;
    private TextView confirmButton;
    private final MediaAdapter adapter = new MediaAdapter();
    private LoadingOverlay loadingOverlay;
    private PermissionHelper permissionHelper;
    private CameraLauncher cameraLauncher;

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // This is read before anything else, because the adapter, the camera cell label, the
        // capture type and the preview screen all branch on it.
        videoMode = !SelectionManager.getInstance().hasParams();
        setContentView(R.layout.activity_picker);
        gridView = findViewById(R.id.gridView);
        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(v -> finishOk());
        findViewById(R.id.backBtn).setOnClickListener(v -> finishCancel());
        // Positions are shifted by one for the camera cell, so tapping position 1 opens item 0.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                // The camera step is started with 2 and the storage step with 1.
                // PermissionStep(false) turns a grant into a capture rather than a media load.
                permissionHelper.start(2, new PermissionStep(false));
            } else {
                openPreview(position - 1);
            }
        });
    }

    /**
     * Asks for storage first; the grid is filled once PickerManager has read the media.
     */
    @Override
    public void setupViews() {
        // The overlay and the launcher are created before the permission request, so they exist
        // whenever the grant arrives.
        loadingOverlay = new LoadingOverlay(this);
        cameraLauncher = new CameraLauncher(this, new CameraLauncher.CaptureCallback() {
            @Override
            public void onSuccess(String path) {
                onCaptured(path);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(String message) {
                ToastUtil.getInstance().show(message, Toast.LENGTH_SHORT);
            }
        });
        // The button is set from SelectionManager's current count before any media is shown.
        updateConfirmButton();
        permissionHelper = new PermissionHelper(this);
        permissionHelper.start(1, new PermissionStep(true));
    }

    private void loadMedia() {
        loadingOverlay.show(null, true, false);
        // The callback runs on the main thread after PickerManager has swapped in the new groups.
        PickerManager.getInstance().load(getApplicationContext(), videoMode, () -> {
            loadingOverlay.hide();
            // The adapter is attached only now. Its getCount reads group 0, and that group does
            // not exist until the load has finished.
            gridView.setAdapter(adapter);
        });
    }

    private ArrayList<ImageItem> groupItems() {
        PickerManager manager = PickerManager.getInstance();
        // This returns the live list of the first group, the one holding every item. videoMode
        // decides whether it comes from the video list or the image list.
        return (videoMode ? manager.getVideoGroups() : manager.getImageGroups()).get(0).items;
    }

    private void openPreview(int index) {
        Bundle bundle = new Bundle();
        // The preview reads the same group 0 and index, so it shows the item that was tapped in
        // the grid.
        bundle.putInt("groupIndex", 0);
        bundle.putInt("index", index);
        // The preview is opened for a result, so that onActivityResult can finish this screen on a
        // confirm or redraw after a selection change.
        ActivityUtil.startForResult(this, videoMode ? VideoPreviewActivity2.class : PicPreviewAcitvity.class,
                REQUEST_PREVIEW, 1, bundle);
    }

    /**
     * The new photo or video goes first in the grid and opens in the preview, where the limits
     * decide whether it can be selected.
     */
    private void onCaptured(String path) {
        ImageItem item = new ImageItem();
        item.path = path;
        if (!videoMode) {
            // Only the bounds are decoded, with no pixels, to fill width and height cheaply. A
            // video keeps 0 for both, and a photo's orientation stays 0.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            item.width = bounds.outWidth;
            item.height = bounds.outHeight;
        }
        // The item is inserted into PickerManager's own list, not a copy, so the preview that
        // opens group 0 at index 0 finds this new item.
        groupItems().add(0, item);
        adapter.notifyDataSetChanged();
        openPreview(0);
    }

    private void updateConfirmButton() {
        int count = SelectionManager.getInstance().getSelectedCount();
        // With nothing selected, the button is disabled and dimmed to half opacity.
        confirmButton.setEnabled(count > 0);
        confirmButton.setAlpha(count > 0 ? 1f : 0.5f);
        // For example, 2 selected with getMinSelect() returning 9 reads "确定 (2/9)". With no
        // selection the label is just "确定".
        confirmButton.setText(count > 0 ? String.format(Locale.getDefault(), "确定 (%d/%d)", count,
                SelectionManager.getInstance().getMinSelect()) : "确定");
    }

    private void finishOk() {
        // No data intent is set; the selection itself stays in SelectionManager.
        setResult(RESULT_OK);
        onExit();
    }

    private void finishCancel() {
        setResult(RESULT_CANCELED);
        onExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CameraLauncher receives every result, whatever its request code, and is left to pick out
        // its own requests.
        cameraLauncher.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW) {
            // A confirm in the preview finishes this screen as well. Otherwise a redraw happens
            // only when "dataChange" is true, so a plain back from the preview changes nothing
            // here.
            if (resultCode == RESULT_OK) {
                finishOk();
            } else if (data != null && data.getBooleanExtra("dataChange", false)) {
                adapter.notifyDataSetChanged();
                updateConfirmButton();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the app's settings page: asks again.
        permissionHelper.resume();
    }

    @Override
    public void onBackPressed() {
        // The system back key is treated like the back button: the result is set to cancelled
        // before leaving.
        finishCancel();
    }

    @Override
    public void onExit() {
        // Both finishOk and finishCancel set the result before calling this, so the caller always
        // receives a result code.
        ActivityUtil.finishWithAnim(this, 1);
    }

    /**
     * Storage leads to the media, the camera to a capture; closing the storage prompt cancels.
     */
    private class PermissionStep implements PermissionHelper.PermissionCallback {

        /**
         * This is true for the storage request from setupViews, and false for the camera request
         * from cell 0.
         */
        private final boolean storage;

        PermissionStep(boolean storage) {
            this.storage = storage;
        }

        @Override
        public void onGranted() {
            if (storage) {
                loadMedia();
            } else if (videoMode) {
                // Video mode records instead of taking a photo, limited by maxVideoDuration from
                // the camera parameters.
                cameraLauncher.openVideoCapture(SelectionManager.getInstance().getCameraParams().maxVideoDuration, 1);
            } else {
                cameraLauncher.openCamera();
            }
        }

        @Override
        public void onDenied(boolean userInitiated) {
        }

        @Override
        public void onClose() {
            // A closed camera prompt leaves the grid as it is, because only the storage step
            // cancels.
            if (storage) {
                finishCancel();
            }
        }

        @Override
        public void onRequesting() {
        }
    }

    /**
     * Cell 0 is the camera entry, cell i the item i - 1 of the first group.
     */
    private class MediaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For example, 30 items give 31 cells.
            return groupItems().size() + 1;
        }

        @Override
        public ImageItem getItem(int position) {
            // A null item marks the camera cell, and getView branches on that null.
            return position == 0 ? null : groupItems().get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells come back as they were, so every view below is reset for the new
            // position before either return.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_media, parent, false);
            ImageView image = view.findViewById(R.id.itemImage);
            TextView cameraText = view.findViewById(R.id.cameraText);
            TextView countView = view.findViewById(R.id.selectedCount);
            ImageItem item = getItem(position);
            // The image is cleared first, so a reused cell does not show the previous item's
            // picture while the new one loads.
            image.setImageBitmap(null);
            // The tag records which path the cell shows now. The load callback compares it with
            // its key and ignores a late result for an older item.
            image.setTag(item == null ? null : item.path);
            // The label is emptied on item cells. The camera cell reads "录像" in video mode and
            // "拍照" otherwise.
            cameraText.setText(item != null ? "" : videoMode ? "录像" : "拍照");
            // INVISIBLE hides the badge but keeps its space, so the cell layout does not shift.
            countView.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
            if (item == null) {
                return view;
            }
            boolean selected = SelectionManager.getInstance().isSelected(item);
            countView.setBackgroundResource(selected ? R.drawable.icon_picker_seleted_more : R.drawable.icon_picker_unselected);
            // A selected item shows its number from SelectionManager; an unselected one shows an
            // empty badge.
            countView.setText(selected ? SelectionManager.getInstance().getIndexLabel(item) : "");
            ImageLoadListener listener = new ImageLoadListener() {
                @Override
                public void onLoadFailed(String key, View view, String reason) {
                }

                @Override
                public void onLoadComplete(String key, View view, Bitmap bitmap) {
                    // A reused cell may show another item by now.
                    if (TextUtils.equals(key, (String) view.getTag())) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                }
            };
            // Videos show a frame taken from the file. Images are decoded with the quarter-size
            // RGB_565 options and rotated by the stored orientation.
            if (videoMode) {
                ImageLoader.loadVideoFrame(item.path, image, 0, listener);
            } else {
                ImageLoader.loadImage(item.path, image, gridLoadOption, item.orientation, listener);
            }
            return view;
        }
    }
}
