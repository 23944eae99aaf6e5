/*
 * Full-screen pager for previewing videos and toggling their selection in the shared
 * SelectionManager. restoreState reads the intent extras and binds the views. It then picks the
 * list (the selection when groupIndex is -1, otherwise one PickerManager video group) and creates
 * one VideoPreviewFragment per item; setupViews wraps those fragments in a VideoPagerAdapter. Each
 * page change stops playback on the page being left, tracked by lastPage, and playback starts only
 * from a page's own play button. Confirm returns RESULT_OK; other exits return RESULT_CANCELED
 * with a dataChange extra.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import lib.common.core.toast.ToastUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.ViewPager;

import cn.xyouxi.cysh.R;

import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.ImageItem;
import com.syrenex.app.ui.picker.imagepicker.SelectionManager;
import com.syrenex.app.ui.picker.imagepicker.PickerManager;
import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;
import com.syrenex.app.util.ActivityUtil;
import lib.core.common.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @Description: 视频预览
 */
public class VideoPreviewActivity2 extends BaseActivity {

    private ArrayList<ImageItem> mediaList;
    private ViewPager viewPager;
    private int currentIndex;
    private int groupIndex;
    private TextView confirmButton;
    private TextView selectedCountView;
    private boolean dataChanged;
    /**
     * Holds one fragment per mediaList entry, built once in restoreState. The pager's page count
     * is this list's size, and index i maps to mediaList.get(i).
     */
    private final List<VideoPreviewFragment> fragments = new ArrayList<>();
    /**
     * Page whose playback is stopped when another page is selected; -1 until setupViews has shown
     * the start page.
     */
    private int lastPage = -1;

    /**
     * Follows the picture preview's flow but reads the camera parameters. A selection is refused
     * with a toast when the count has reached the getMinSelect value or a duration, dimension or
     * size limit is broken; deselection always succeeds.
     */
    private void toggleSelect() {
        ImageItem item = mediaList.get(currentIndex);
        boolean isSelected = SelectionManager.getInstance().isSelected(item);
        if (isSelected) {
            SelectionManager.getInstance().removeItem(item);
        } else {
            if (SelectionManager.getInstance().getSelectedCount() >= SelectionManager.getInstance().getMinSelect()) {
                ToastUtil.getInstance().show("最多只能选择" + SelectionManager.getInstance().getMinSelect() + "个视频", Toast.LENGTH_SHORT);
                return;
            }
            // Integer division by 1000 truncates: a duration of 60999 gives 60 and passes a limit
            // of 60, while 61000 gives 61 and is refused. A limit of 0 or less skips the check.
            if (SelectionManager.getInstance().getCameraParams().maxVideoDuration > 0 && item.duration / 1000 > SelectionManager.getInstance().getCameraParams().maxVideoDuration) {
                ToastUtil.getInstance().show("视频超过" + SelectionManager.getInstance().getCameraParams().maxVideoDuration + "秒，不支持上传", Toast.LENGTH_SHORT);
                return;
            }
            int maxDimensionLimit = SelectionManager.getInstance().getCameraParams().maxVideoDimension;
            if (maxDimensionLimit > 0 && (maxDimensionLimit < item.width || maxDimensionLimit < item.height)) {
                ToastUtil.getInstance().show("视频尺寸过大，不支持上传\n", Toast.LENGTH_SHORT);
                return;
            }
            int maxSizeLimit = SelectionManager.getInstance().getCameraParams().maxVideoSizeKb;
            // The kilobyte limit is multiplied by 1024; a limit of 20480 reads "20.0M" in the
            // toast.
            if (maxSizeLimit > 0 && FileUtils.getFileSize(item.path) > maxSizeLimit * 1024) {
                String msg = String.format("视频超过%.1fM，不支持上传", maxSizeLimit / 1024.0);
                ToastUtil.getInstance().show(msg, Toast.LENGTH_SHORT);
                return;
            }
            SelectionManager.getInstance().select(item);
        }
        // Only reached when the toggle succeeded, so the negation is the new state.
        isSelected = !isSelected;
        updateConfirmButton();
        updateSelectState(isSelected, item);
    }

    private void finishOk() {
        setResult(Activity.RESULT_OK);
        onExit();
    }

    private void onBackClick(View v) {
        finishCancel();
    }

    private void onConfirmClick(View v) {
        finishOk();
    }

    private void onSelectClick(View v) {
        // Set before the toggle, so a tap refused by a limit is still reported as a change.
        dataChanged = true;
        toggleSelect();
    }

    private void updateSelectState(boolean isSelected, ImageItem item) {
        if (isSelected) {
            selectedCountView.setBackgroundResource(R.drawable.icon_picker_seleted_more);
            selectedCountView.setText(SelectionManager.getInstance().getIndexLabel(item));
        } else {
            selectedCountView.setBackgroundResource(R.drawable.icon_picker_unselected);
            selectedCountView.setText("");
        }
    }

    /**
     * With 3 selected and a limit of 9 the text reads "确定 (3/9)"; with none selected the button is
     * dimmed and not clickable.
     */
    private void updateConfirmButton() {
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
     * Changes to attrs take effect through the final setAttributes call, while
     * FLAG_LAYOUT_NO_LIMITS is changed right away through addFlags or clearFlags.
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

    @Override
    public void onExit() {
        ActivityUtil.finishWithAnim(this, 1);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // groupIndex -1 makes the current selection the list; index defaults to page 0.
        groupIndex = getIntent().getIntExtra("groupIndex", -1);
        currentIndex = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.actvitity_preview_video2);
        final WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
        setFullScreen(this, true);
        viewPager = findViewById(R.id.viewPager);
        RelativeLayout backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(this::onBackClick);
        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(this::onConfirmClick);
        selectedCountView = findViewById(R.id.selectedCount);
        RelativeLayout selectedLayout = findViewById(R.id.selectedRL);
        selectedLayout.setOnClickListener(this::onSelectClick);
        if (groupIndex == -1) {
            mediaList = SelectionManager.getInstance().getSelectedItems();
        } else {
            mediaList = PickerManager.getInstance().getVideoGroups().get(groupIndex).items;
        }
        // Each fragment receives its item's path and position; pages are fixed from here on, even
        // if mediaList changes later.
        for (int i = 0; i < mediaList.size(); i++) {
            ImageItem item = mediaList.get(i);
            fragments.add(VideoPreviewFragment.newInstance(item.path, i));
        }
        viewPager = findViewById(R.id.viewPager);
    }

    @Override
    public void setupViews() {
        Logger.log("pre size:" + mediaList.size());
        // Uses the two-argument constructor, so only the visible fragment is resumed.
        VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(),
                fragments
        );
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.log("onPageSelected:" + position);
                // Stops the page being left before recording the new one; the stopped fragment
                // shows its cover and play button again.
                if (lastPage != -1) {
                    fragments.get(lastPage).stopPlayback();
                }
                lastPage = position;
                // The badge only changes when the page really changed.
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
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentIndex);
        // Set after setCurrentItem so that the first swipe stops the start page. Any
        // onPageSelected fired during setCurrentItem saw -1 and stopped nothing.
        lastPage = currentIndex;
        // Needs a non-empty list and an in-range index; otherwise get throws.
        ImageItem item = mediaList.get(currentIndex);
        boolean isSelected = SelectionManager.getInstance().isSelected(item);
        updateConfirmButton();
        updateSelectState(isSelected, item);
    }

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    /**
     * System back reports dataChange the same way as the back button.
     */
    @Override
    public void onBackPressed() {
        finishCancel();
    }

    public void finishCancel() {
        // The result carries whether any badge was tapped, even on a cancel.
        Intent intent = new Intent().putExtra("dataChange", dataChanged);
        setResult(RESULT_CANCELED, intent);
        onExit();
    }

}
