/*
 * Shows an app-update prompt with a title, version and size line, release notes, an action button
 * with a progress bar, and a close button. setUpdateInfo has to be called before initViews,
 * because initViews reads the stored text, the force-update flag and the listener when it fills
 * the views. initViews also relies on dialogWidth, which createView sets, to scale the header
 * height and margins against a 580-unit-wide design. After the listener's onConfirm fires, the
 * caller drives the download display through resetDownloadState and setProgress, and both touch
 * views that exist only once initViews has run.
 */
package com.syrenex.app.ui.view.dialog;

import lib.core.common.log.Logger;
import lib.common.util.res.ResourceHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fc.tjlib.base.ScreenUtils;
import com.syrenex.app.ui.view.dialog.base.BaseDialog;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;

public class AppUpdateDialog extends BaseDialog {


    private String title, content, version, size;
    private DialogClickListener listener;

    private TextView titleText, actionButton;
    private ImageView closeButton;
    private TextView sizeText, contentText;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    private RelativeLayout topLayout;
    private boolean forceUpdate;

    /**
     * Dialog width in dp, set by createView; while it is still 0, initViews falls back to the full
     * screen width in pixels.
     */
    private int dialogWidth= 0;

    public AppUpdateDialog(Context context) {
        super(context);
    }

    /**
     * Converts the screen's pixel width to dp through ScreenUtils, so the 290 limit below is
     * compared in dp.
     */
    private int screenWidthDp() {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return ScreenUtils.px2dp(width);
    }


    @Override
    public View createView() {
        int orientation = context.getResources().getConfiguration().orientation;
        // In landscape the dialog is capped at 290dp: on an 800dp-wide screen the scale is 290/800
        // ≈ 0.36 and dialogWidth is 290, while a screen narrower than 290dp keeps the current
        // scale and records its own width. In portrait it takes 72% of the width, so a 400dp
        // screen gives 288.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int w = screenWidthDp();
            if (w > 290) {
                setWidthScale(290f / w);
                dialogWidth = 290;
            }else {
                dialogWidth = w;
            }
        } else {
            setWidthScale(0.72f);
            dialogWidth = (int) (this.screenWidthDp()*0.72f);
        }
        return View.inflate(context, ResourceHelper.getInstance().getLayoutId("xyxgame_dialog_app_update"), null);
    }

    @Override
    public void initViews() {
        topLayout = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_top"));


        int width = context.getResources().getDisplayMetrics().widthPixels;

        // Scaling uses the dialog's own width rather than the screen's, so the proportions below
        // follow the dialog.
        if (dialogWidth != 0) {
            width = ScreenUtils.dp2px(dialogWidth);
        }

        // The header keeps a 250:580 ratio to the dialog width, so an 870px-wide dialog gets a
        // 375px-high header.
        ViewGroup.LayoutParams params = topLayout.getLayoutParams();
        //图片高度与整个dialog 宽度的比
        params.height = (int) (width * (250f/580f));

        //滚动布局，设置一个最大的高度
        scrollView = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_scrollView"));
        //监听 scrollView 布局完毕，再去设置最大高度
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollHeightLimiter());

        titleText = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_find"));
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        // Title margins are 54/580 and 96/580 of the width, so 870px gives a left margin of 81px
        // and a top margin of 144px.
        titleParams.setMargins((int) (width * (54f/580f)), (int) (width * (96f/580f)), 0, 0);

        sizeText = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_size"));
        contentText = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_content"));
        progressBar = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_pro"));
        actionButton = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_btn"));
        closeButton = findViewById(ResourceHelper.getInstance().getId("xyxgame_dialog_close"));

        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        // The close button's top margin scales with the width (64/580), while its right margin is
        // a fixed 12dp.
        closeParams.setMargins(0, (int) (width * (64f/580f)), ScreenUtils.dp2px(12f), 0);
        Logger.debug("forceUpdate:" + (forceUpdate ? "true" : "false"));
        // A forced update hides the close button, so the user has only the action button left.
        if (forceUpdate) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.getPaint().setFakeBoldText(true);
        }
        // Both values give "版本：<version>（<size>）", only a size gives "大小：<size>", and if neither
        // is set the whole line is hidden.
        String versionInfo = "";
        if (!TextUtils.isEmpty(version)) {
            versionInfo = "版本："+version;
        }
        if (!TextUtils.isEmpty(size)) {
            if (!TextUtils.isEmpty(versionInfo)) {
                versionInfo = versionInfo+"（"+size+"）";
            }else {
                versionInfo = "大小："+size;
            }

        }
        if (!TextUtils.isEmpty(versionInfo)) {
            sizeText.setText(versionInfo);
        } else {
            sizeText.setVisibility(View.GONE);
        }
        // Empty release notes hide the text view instead of leaving a blank gap.
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        } else {
            contentText.setVisibility(View.GONE);
        }

        // Starts in the idle state: the button is clickable with its normal label and the bar is
        // at 0.
        actionButton.setText("立即体验");
        actionButton.setClickable(true);
        progressBar.setProgress(0);
        actionButton.setOnClickListener(this::onUpdateClick);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    /**
     * Runs once, because it unregisters itself first; otherwise every later layout pass would
     * measure the view again. It limits the scroll area to 2/3 of the smaller screen side, so a
     * 1080×2340 screen gives a limit of 720px. Setting weight to 0 stops the parent LinearLayout
     * from overriding that fixed height.
     */
    private class ScrollHeightLimiter implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int measuredHeight = scrollView.getMeasuredHeight();
            int screenMinSize = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
            int maxHeight = (int) (screenMinSize * (2f / 3f));
            if (measuredHeight > maxHeight) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                layoutParams.height = maxHeight;
                layoutParams.weight = 0;
                scrollView.setLayoutParams(layoutParams);
            }
        }
    }


    /**
     * Only stores the values; nothing is shown until initViews reads them, so call this before the
     * dialog builds its views.
     */
    public void setUpdateInfo(String title, String content, String version, String size, boolean forceUpdate, DialogClickListener listener) {
        this.title = title;
        this.content = content;
        this.version = version;
        this.size = size;
        this.forceUpdate = forceUpdate;
        this.listener = listener;
    }


    private void onUpdateClick(View v) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * Shows the percentage as the button label, so 45 reads "45%", and moves the bar to the same
     * value.
     */
    public void setProgress(int progress) {
        actionButton.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    /**
     * Switches to download mode: the label reads 0%, the button stops taking clicks, and the close
     * button is hidden even when the update is not forced.
     */
    public void resetDownloadState() {
        actionButton.setText("0%");
        actionButton.setClickable(false);
        progressBar.setProgress(0);
        closeButton.setVisibility(View.GONE);
    }
}
