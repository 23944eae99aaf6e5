/*
 * Shared base for the app's activities. During onCreate it optionally sets up a black immersive
 * status bar, restores state and builds the views, then registers the activity either in
 * ActivityStack or as the static singleton current, and creates its loading overlay. Lifecycle
 * callbacks forward pause, stop and resume to an optional WebBridgeController. On resume, a
 * non-dismissable exit dialog appears on devices older than API 29. onAppExit finishes every
 * stacked activity and then tells the singleton to exit.
 */
package com.syrenex.app.ui.base;

import lib.core.common.log.Logger;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.fc.tjlib.base.ScreenAdapter;
import com.syrenex.app.ui.picker.imagepicker.LoadingOverlay;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.ButtonDialog;
import com.syrenex.app.ui.view.web.WebBridgeController;

public abstract class BaseActivity extends AppCompatActivity implements ActivityHelper {
    /**
     * Set only for activities whose isSingleton returns true. Singleton activities stay out of
     * ActivityStack, so onAppExit reaches them only through this field.
     */
    public static BaseActivity current;

    private LoadingOverlay loadingView;
    private WebBridgeController webController;
    ButtonDialog tipDialog;

    /**
     * On API 23 and later, this lets the window draw its own status bar background and removes
     * translucency, so the later setStatusBarColor call takes effect.
     */
    private void configureStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 作为单例使用
     */
    public boolean isSingleton() {
        // Subclasses that return true become current instead of being registered, and are never
        // unregistered in onDestroy.
        return false;
    }

    public void resetState() {
        ActivityStack.finishAll();
    }

    public void sendToWeb(String handlerName, String jsonData) {
        if (webController != null) {
            webController.callWeb(handlerName, jsonData);
        }
    }

    @Override
    public Resources getResources() {
        // Every resource lookup goes through ScreenAdapter.adaptWidth with a width of 375.
        return ScreenAdapter.adaptWidth(super.getResources(), 375);
    }

    public void onAppExit() {
        resetState();
        if (current != null) {
            current.onExit();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    public boolean isLoading() {
        if (loadingView != null) {
            return loadingView.isShowing();
        }
        return false;
    }

    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(color);
            if (BaseActivity.isBrightColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // We want to change tint color to white again.
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }
    }

    public void setWebController(WebBridgeController webController) {
        this.webController = webController;
    }

    public void onResultCallback(boolean success, String msg) {
        // 子类选择性覆写
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 控制沉浸式状态栏
        if (isImmersiveEnabled()) {
            configureStatusBar();
            restoreState(savedInstanceState);
            // Black fails isBrightColor, so the system UI flags are cleared and status bar icons
            // stay light.
            applyStatusBarColor(Color.parseColor("#000000"));
            setupViews();
        }
        if (!isSingleton()) {
            ActivityStack.register(this);
        } else {
            current = this;
        }
        // The overlay is created after setupViews. Loading calls made during setupViews therefore
        // hit the null checks and do nothing.
        loadingView = new LoadingOverlay(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isSingleton()) {
            ActivityStack.unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both onPause and onStop call webController.onStop, so backgrounding can deliver it
        // twice.
        if (webController != null) {
            webController.onStop();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("tag", "BaseActivity onResume()");
        if (webController != null) {
            webController.onResume();
        }
        // The check for a dialog already showing stops a second one from stacking on repeated
        // resumes. Because the dialog cannot be cancelled, the confirm button, which calls onExit,
        // is the only way out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && (tipDialog == null || !tipDialog.isShowing())) {
            tipDialog = new ButtonDialog(this);
            tipDialog.setButtonMode(1);
            tipDialog.setListener(new DialogClickListener() {
                @Override
                public void onConfirm() {
                    tipDialog.cancel();
                    onExit();
                }
            });
            tipDialog.setTitle("温馨提示");
            tipDialog.setMessage("当前手机系统版本过低，无法正常运行游戏。请尝试升级手机系统至最新版后再打开游戏");
            tipDialog.setMessageGravity("left");
            tipDialog.setSingleButtonText("退出游戏");
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (webController != null) {
            webController.onStop();
        }
    }

    public void setLoadingState(boolean visible, boolean grayBackground) {
        if (loadingView != null) {
            loadingView.setState(visible, grayBackground);
        }
    }

    /**
     * Requires each of the low three bytes (blue, green, red) to be at least 187, and ignores
     * alpha. For example, 0xFFBBBBBB gives 187 in each byte and returns true, while 0xFFBBBBBA has
     * blue 186 and returns false.
     */
    public static boolean isBrightColor(int color) {
        return ((color & 0xFF) >= 187)
                && (((color & 0xFF00) >> 8) >= 187)
                && (((color & 0xFF0000) >> 16) >= 187);
    }
}
