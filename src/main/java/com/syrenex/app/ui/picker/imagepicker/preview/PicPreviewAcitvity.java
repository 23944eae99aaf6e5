/*
 * Full-screen pager for viewing pictures and toggling their selection in the shared
 * SelectionManager. restoreState reads the intent extras and binds the views. setupViews depends
 * on those fields: it builds mediaList from either the current selection (groupIndex -1) or one
 * PickerManager image group, then attaches ImagePagerAdapter. currentIndex follows the visible
 * page and is the item that the select badge shows and toggleSelect changes. Confirm leaves with
 * RESULT_OK; back leaves with RESULT_CANCELED and a dataChange extra recording whether the badge
 * was tapped.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import lib.common.core.image.ImageLoader;
import lib.common.core.image.listener.ImageLoadListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.xyouxi.cysh.R;

import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.PickerGroup;
import com.syrenex.app.ui.picker.imagepicker.ImageItem;
import com.syrenex.app.ui.picker.imagepicker.SelectionManager;
import com.syrenex.app.ui.picker.imagepicker.preview.photoview.PhotoViewGif2;
import com.syrenex.app.ui.picker.imagepicker.PickerManager;
import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;
import com.syrenex.app.util.ActivityUtil;
import com.syrenex.app.config.AppConfig;
import lib.core.common.log.Logger;
import lib.common.core.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * @Description: 图片预览
 */
public class PicPreviewAcitvity extends BaseActivity {

    /**
     * Pages in pager order. When groupIndex is -1 this is a copy of the selection; otherwise it is
     * the group's own items list.
     */
    private ArrayList<ImageItem> mediaList;
    private GalleryViewPager viewPager;
    /**
     * Position of the visible page, read by toggleSelect and the badge code, so it must stay a
     * valid index into mediaList.
     */
    private int currentIndex;
    /**
     * -1 means preview the selected items; any other value indexes PickerManager's image groups.
     */
    private int groupIndex;
    private RelativeLayout backButton;
    private TextView confirmButton;
    private TextView selectedCountView;
    private RelativeLayout selectedLayout;
    /**
     * Sent back to the caller only by finishCancel, as the dataChange extra.
     */
    private boolean dataChanged;

    private void onBackClick(View v) {
        finishCancel();
    }

    private void onConfirmClick(View v) {
        finishOk();
    }

    private void onSelectClick(View v) {
        // Set before toggleSelect, which can return early, so a tap refused by a limit still
        // counts as a change.
        dataChanged = true;
        toggleSelect();
    }

    /**
     * A selected item shows its label from getIndexLabel on the filled background; an unselected
     * one shows empty text on the unselected background.
     */
    private void updateSelectState(boolean isSelected, ImageItem item){
        if (isSelected) {
            selectedCountView.setBackgroundResource(R.drawable.icon_picker_seleted_more);
            selectedCountView.setText(SelectionManager.getInstance().getIndexLabel(item));
        } else {
            selectedCountView.setBackgroundResource(R.drawable.icon_picker_unselected);
            selectedCountView.setText("");
        }
    }

    /**
     * With any selection the button is opaque and clickable and shows the count over the
     * getMinSelect value, so 2 of a limit of 9 reads "确定 (2/9)". With none it is half transparent
     * and not clickable.
     */
    private void updateConfirmButton(){
        if (SelectionManager.getInstance().getSelectedCount() > 0) {
            confirmButton.setAlpha(1);
            confirmButton.setClickable(true);
            confirmButton.setText(String.format(Locale.getDefault(), "确定 (%d/%d)", SelectionManager.getInstance().getSelectedCount(), SelectionManager.getInstance().getMinSelect()));
        } else {
            confirmButton.setClickable(false);
            confirmButton.setText("确定");
            confirmButton.setAlpha(0.5f);
        }
    }

    /**
     * Deselection always succeeds. Selection is refused with a toast, leaving the state and badge
     * untouched, when the count has reached the getMinSelect value or the item breaks the
     * dimension or file size limit.
     */
    private void toggleSelect() {
        ImageItem item = mediaList.get(currentIndex);
        boolean isSelected = SelectionManager.getInstance().isSelected(item);
        if (isSelected) {
            SelectionManager.getInstance().removeItem(item);
        } else {
            if (SelectionManager.getInstance().getSelectedCount() >= SelectionManager.getInstance().getMinSelect()) {
                ToastUtil.getInstance().show("最多只能选择" + SelectionManager.getInstance().getMinSelect() + "张图片", Toast.LENGTH_SHORT);
                return;
            }
            //尺寸判断
            int maxDimensionLimit = SelectionManager.getInstance().getPickerParams().maxImageDimension;
            // A limit of 0 or less turns this check off. With a limit of 4096, a 5000 by 3000
            // image is refused because its width exceeds the limit.
            if (maxDimensionLimit > 0 && (maxDimensionLimit < item.width || maxDimensionLimit < item.height)) {
                ToastUtil.getInstance().show("图片尺寸过大，不支持上传", Toast.LENGTH_SHORT);
                return;
            }
            int maxSizeLimit = SelectionManager.getInstance().getPickerParams().maxImageSizeKb;
            // The limit is in kilobytes and is multiplied by 1024 for the comparison. A limit of
            // 5120 gives 5242880, and the toast shows 5120 / 1024.0 as "5.0M".
            if (maxSizeLimit > 0 && FileUtils.getFileSize(item.path) > maxSizeLimit * 1024) {
                String msg = String.format("图片超过%.1fM，不支持上传", maxSizeLimit / 1024.0);
                ToastUtil.getInstance().show(msg, Toast.LENGTH_SHORT);
                return;
            }
            SelectionManager.getInstance().select(item);
        }
        // Reached only when the toggle went through, so flipping the old state gives the new one
        // without asking SelectionManager again.
        isSelected = !isSelected;
        updateConfirmButton();
        updateSelectState(isSelected, item);
    }

    private void finishOk() {
        // No intent data is attached here, unlike in finishCancel.
        setResult(RESULT_OK);
        onExit();
    }

    @Override
    public void onExit() {
        ActivityUtil.finishWithAnim(this, 1);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Both extras are read here because setupViews depends on them; a missing index starts at
        // page 0.
        groupIndex = getIntent().getIntExtra("groupIndex", -1);
        currentIndex = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.actvitity_preview_pic);
        // When an insets controller is available the system bars are hidden through it;
        // setFullScreen adds the window flags in either case.
        final WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());

        }
        setFullScreen(this, true);
        viewPager = findViewById(R.id.viewPager);
        backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(this::onBackClick);
        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(this::onConfirmClick);
        selectedCountView = findViewById(R.id.selectedCount);
        selectedLayout = findViewById(R.id.selectedRL);
        selectedLayout.setOnClickListener(this::onSelectClick);
    }

    @Override
    public void setupViews() {
        mediaList = new ArrayList<>();
        // The selection is copied into a fresh list, so deselecting during this preview does not
        // drop pages. A group's items list is used directly.
        if (groupIndex == -1) {
            mediaList.addAll(SelectionManager.getInstance().getSelectedItems());
        } else {
            PickerGroup curGroup = PickerManager.getInstance().getImageGroups().get(groupIndex);
            mediaList = curGroup.items;
        }
        Logger.log("pre size:" + mediaList.size());
        viewPager.setAdapter(new ImagePagerAdapter());
        // Keeps one page on each side alive; the adapter builds other pages on demand, and
        // destroyItem removes them.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentIndex);
        // Attached after setCurrentItem, so the start page's badge is drawn by the block at the
        // end of this method instead.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The badge is refreshed for the new item only when the page actually changed.
                if (currentIndex != position) {
                    currentIndex = position;
                    ImageItem item = mediaList.get(currentIndex);
                    updateSelectState(SelectionManager.getInstance().isSelected(item), item);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        updateConfirmButton();
        // Requires a non-empty list and an in-range index from the intent; otherwise get throws.
        ImageItem item = mediaList.get(currentIndex);
        if (SelectionManager.getInstance().isSelected(item)) {
            selectedCountView.setBackgroundResource(R.drawable.icon_picker_seleted_more);
            selectedCountView.setText(SelectionManager.getInstance().getIndexLabel(item));
        } else {
            selectedCountView.setBackgroundResource(R.drawable.icon_picker_unselected);
            selectedCountView.setText("");
        }
    }

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    /**
     * System back goes through finishCancel, so the dataChange extra is returned just as with the
     * back button.
     */
    @Override
    public void onBackPressed() {
        finishCancel();
    }

    public void finishCancel() {
        // The extra carries whether any badge tap happened, even though the result is a cancel.
        Intent intent = new Intent().putExtra("dataChange", dataChanged);
        setResult(RESULT_CANCELED, intent);
        onExit();
    }

    /**
     * Builds one PhotoViewGif2 per page and returns that view itself as the page key, which is why
     * isViewFromObject compares by identity.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoViewGif2 photoView;
            String url = mediaList.get(position).path;
            photoView = new PhotoViewGif2(container.getContext());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A GIF is detected by a case-insensitive check of the path suffix; a null or empty
            // path goes to ImageLoader instead.
            if (!TextUtils.isEmpty(url) && url.toLowerCase().endsWith("gif")) {
                photoView.loadGif(url);
            } else {
                // Passes along the item's orientation. A failed load is ignored and leaves the
                // page blank, and a null bitmap is skipped.
                ImageLoader.loadImage(url
                        , photoView
                        , AppConfig.previewLoadOption
                        , mediaList.get(position).orientation
                        , new ImageLoadListener() {
                            @Override
                            public void onLoadFailed(String key, View view, String reason) {
                            }

                            @Override
                            public void onLoadComplete(String key, View view, Bitmap bitmap) {
                                if (bitmap != null) {
                                    photoView.setImageBitmap(bitmap);
                                }
                            }
                        });
            }

            return photoView;
        }
    }

    /**
     * Edits the window's attributes object and applies it with setAttributes at the end. true
     * extends the layout into the display cutout on Android P and above and adds the fullscreen
     * and no-limits flags; false restores the defaults.
     */
    public void setFullScreen(Activity activity, boolean fullScreen) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (fullScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        window.setAttributes(attrs);
    }

}
