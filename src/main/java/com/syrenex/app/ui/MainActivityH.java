/*
 * Runs the game's web screen behind a welcome view and drives its startup chain. On Android Q and
 * later, each onResume first checks the app config, then requests permissions, then runs the
 * protocol check. That check either collects device ids to get extraUrl or starts directly, and in
 * both cases ends in loadHomePage, which loads UrlConfig.baseUrl + extraUrl into a lazily created
 * ViewWeb. After startAfterInit registers with EventDispatcher, handleEvent codes drive the later
 * steps. The flags canCheckProtocol and pageLoading keep repeated resumes and events from
 * restarting the chain.
 */
package com.syrenex.app.ui;

import app.core.base.event.ActivityCallback;
import app.core.base.event.EventDispatcher;
import lib.core.common.log.Logger;
import app.core.base.util.ScreenUtil;
import sdk.core.base.util.SpUtil;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cn.xyouxi.cysh.R;

import com.tencent.smtt.sdk.CookieManager;
import com.umeng.analytics.MobclickAgent;
import com.syrenex.app.UrlConfig;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.config.DeviceConfig;
import com.syrenex.app.ui.base.ActivityStack;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.ViewWelcome;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.ButtonDialog;
import com.syrenex.app.ui.view.web.ViewWeb;
import com.syrenex.app.util.ActivityUtil;
import com.syrenex.app.util.DeviceInfoReporter;
import com.syrenex.app.util.PermissionHelper;
import com.syrenex.app.util.ProcessUtil;
import com.syrenex.app.util.TimeUtil;

import java.util.Locale;

public class MainActivityH extends BaseActivity implements Handler.Callback, ActivityCallback {

    /**
     * Created once on the first permission check and reused on every later resume.
     */
    private PermissionHelper permissionHelper;
    private Handler handler;
    private RelativeLayout contentLayout;
    private ViewWelcome welcomeView;
    private RelativeLayout permissionLayout;
    private ViewWeb webView;
    /**
     * Path appended to UrlConfig.baseUrl; stays empty unless the device id callback sets it.
     */
    private String extraUrl = "";
    /**
     * Set by event 30 so the next fetchGameUrl tells the page about permission instead of
     * collecting device ids again.
     */
    private boolean permissionAgreed;
    /**
     * Lets the protocol check run once per startup; cleared on the first pass and set again only
     * by event 30.
     */
    private boolean canCheckProtocol = true;
    private boolean pageLoading;

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (permissionHelper == null) {
                // onDenied does nothing, so startup stays stopped until the next onResume requests
                // permissions again.
                permissionHelper = new PermissionHelper(this, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkProtocolAndStart();
                    }

                    @Override
                    public void onDenied(int code, String message) {
                    }
                });
            }
            permissionHelper.requestPermissions();
        } else {
            checkProtocolAndStart();
        }
    }

    private void reloadIfWifi(final String networkType) {
        // Runs after 500 ms on the handler built in restoreState. A type such as "WIFI" is
        // lowercased with Locale.ROOT to "wifi" and matches, so the page reloads with the same
        // URL.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkType.toLowerCase(Locale.ROOT).contains("wifi")) {
                    webView.loadUrl(MainActivityH.this, UrlConfig.baseUrl + extraUrl);
                }
            }
        }, 500);
    }

    private void showLoadDataError() {
        // Type 1 is used here with a single button, and the dialog can't be cancelled, so the only
        // way out is to exit the app.
        final ButtonDialog dialog = new ButtonDialog(this, 1);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onConfirm() {
                super.onConfirm();
                dialog.cancel();
                onExit();
            }
        });
        dialog.setTitle("获取游戏相关数据错误，请求联系开发者");
        dialog.setMessage("");
        dialog.setCancelable(false);
        dialog.setSingleButtonText("退出");
        dialog.show();
    }

    private void checkProtocolAndStart() {
        // If the protocol was agreed, device ids are collected before loading. Otherwise the page
        // loads at once with the current extraUrl.
        if (SpUtil.getInstance().getBoolean("userHasAgreeProtocol", false)) {
            if (canCheckProtocol) {
                canCheckProtocol = false;
                fetchGameUrl();
            }
        } else {
            if (!canCheckProtocol) {
                return;
            }
            canCheckProtocol = false;
            startAfterInit();
        }
    }

    private void startAfterInit() {
        // Events such as 14, 30 and 40 reach handleEvent only after this registration.
        EventDispatcher.getInstance().register(this);
        if (SpUtil.getInstance().getBoolean("firstlauncherapp", true)) {
            // 首次启动
            loadHomePage();
        } else {
            // With x5InitState at -1, loading waits 2000 ms so event 14 can report the state
            // first. Whichever of the two comes first loads the page.
            if (AppConfig.x5InitState == -1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadHomePage();
                    }
                }, 2000);
            } else {
                loadHomePage();
            }
        }
    }

    private void loadHomePage() {
        // Blocks double loads from the delayed call, event 14 and repeated startup. Only
        // resetSession clears it.
        if (pageLoading) {
            return;
        }
        pageLoading = true;
        if (webView == null) {
            webView = new ViewWeb(this);
            // Index 0 puts the web view under the welcome and permission layers.
            contentLayout.addView(webView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        webView.loadUrl(this, UrlConfig.baseUrl + extraUrl);
    }

    private void fetchGameUrl() {
        // After event 30 the page is already open, so it only gets the wapPermissionAgree message
        // rather than a new load.
        if (permissionAgreed) {
            // 用户同意权限后的操作
            permissionAgreed = false;
            sendToWeb("wapPermissionAgree", "");
        } else {
            DeviceInfoReporter reporter = new DeviceInfoReporter(MainActivityH.this, new DeviceInfoReporter.DeviceInfoCallback() {
                @Override
                public void onResult(int code, String currentUrl) {
                    // The callback's URL replaces extraUrl before startAfterInit builds the page
                    // address from it.
                    extraUrl = currentUrl;
                    startAfterInit();
                }
            });
            reporter.collectDeviceIds(1, "");
        }
    }

    public void resetSession(int resetCache, int resetToken) {
        // Closes every activity in the stack, then clears pageLoading so a later loadHomePage can
        // load the page again.
        ActivityStack.finishAll();
        pageLoading = false;
        if (resetToken == 1) { // 清除token
            SpUtil.getInstance().putString("token", "");
        }
        // Passing 1 clears cookies and the web view's stored data; any other value keeps them.
        if (resetCache == 1) {
            CookieManager.getInstance().removeAllCookie();
            webView.clearWebData();
        }
        // setupViews only writes a debug log, so this call does not reload the page.
        setupViews();
    }

    @Override
    public void onExit() {
        // Cleans up the process, stops event delivery and reports process end to analytics before
        // the activity finishes with animation type 0.
        ProcessUtil.cleanupProcess(getApplicationContext());
        EventDispatcher.getInstance().unregister(this);
        MobclickAgent.onKillProcess(getApplicationContext());
        ActivityUtil.finishWithAnim(this, 0);
        current = null;
    }

    @Override
    public void handleEvent(int code, int arg1, int arg2, Object data) {
        switch (code) {
            case 999:
                // Code 999 restarts the whole process.
                ProcessUtil.restartProcess(getApplicationContext());
                break;
            case 40:
                welcomeView.hide();
                break;
            case 30:
                // Code 30 sets both flags so checkProtocolAndStart runs again and fetchGameUrl
                // takes the permission branch.
                permissionAgreed = true;
                canCheckProtocol = true;
                checkProtocolAndStart();
                break;
            case 15:
                // arg1 is the cache flag and arg2 the token flag, each acted on only when equal to
                // 1.
                resetSession(arg1, arg2);
                break;
            case 14:
                // The state is kept in AppConfig for this run and in preferences under "x5init"
                // before the page loads.
                AppConfig.x5InitState = arg1;
                SpUtil.getInstance().putInt("x5init", arg1);
                loadHomePage();
                break;
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Sets up views and the handler before onResume uses them. The handler posts delayed tasks
        // with this activity as callback, and handleMessage consumes nothing.
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        contentLayout = findViewById(R.id.webParent);
        welcomeView = findViewById(R.id.viewWel);
        welcomeView.init();
        welcomeView.start();
        handler = new Handler(this);
        permissionLayout = findViewById(R.id.permissionRL);
        permissionLayout.setVisibility(View.GONE);
    }

    @Override
    public void setupViews() {
        Logger.debug("tag mainAty loadData time:" + System.currentTimeMillis());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While the welcome view shows, or when the web view lacks network, back asks to exit.
        // Otherwise the page handles back through "wapClickBack", and the press is dropped while
        // isLoading is true.
        if (welcomeView.getVisibility() == View.VISIBLE) { // 显示欢迎页面退出页面
            showExitDialog();
        } else {
            if (webView != null && webView.hasNetwork()) {
                if (!isLoading()) {
                    sendToWeb("wapClickBack", null);
                }
            } else {
                showExitDialog();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("tag", "main onDestroy");
        // The process is killed after cleanup, so destroying this activity ends the whole app.
        ProcessUtil.cleanupProcess(getApplicationContext());
        if (webView != null) {
            webView.destroyWebView();
        }
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 屏幕宽高
        int[] screenSize = ScreenUtil.getScreenSize(this);
        AppConfig.screenWidth = screenSize[0];
        AppConfig.screenHeight = screenSize[1];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isConfigReady()) { // 判断各个配置是否获取完成
                showLoadDataError();
            } else {
                checkPermissions();
            }
        }
    }

    @Override
    public void onResultCallback(boolean success, String message) {
        super.onResultCallback(success, message);
        if (success) {
            // A non-empty message on success is treated as the network type used for the wifi
            // reload.
            if (!TextUtils.isEmpty(message)) {
                reloadIfWifi(message);
            }
            // Later launches then take the branch in startAfterInit that may wait for X5 init.
            SpUtil.getInstance().putBoolean("firstlauncherapp", false);
        }
        // On failure the welcome view hides after TimeUtil.getWelcomeDelay() ms, so it does not
        // stay up forever.
        if (!success && welcomeView.getVisibility() == View.VISIBLE) {
            long time = TimeUtil.getWelcomeDelay();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeView.hide();
                }
            }, time);
        }
    }

    public void showExitDialog() {
        // Type 2 gives two buttons: the first button and back only close the dialog, and the
        // second exits the app.
        final ButtonDialog dialog = new ButtonDialog(this, 2);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onLeftClick() {
                dialog.cancel();
            }

            @Override
            public void onBack() {
                dialog.cancel();
            }

            @Override
            public void onRightClick() {
                dialog.cancel();
                onExit();
            }
        });
        dialog.setCancelable(true);
        // Back can dismiss the dialog, but a touch outside can't.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("确定要退出吗?");
        dialog.setMessage("");
        dialog.setFirstButtonText("取消");
        dialog.setSecondButtonText("退出");
        dialog.show();
    }


    @Override
    public boolean isSingleton() {
        return true;
    }


    @Override
    public boolean handleMessage(@NonNull Message message) {
        return false;
    }

    // 检查配置是否正常
    private boolean isConfigReady() {
        // Passes when DeviceConfig says the device is not supported, or when both appKey and appId
        // are non-empty.
        return !DeviceConfig.isSupported() || (!TextUtils.isEmpty(AppConfig.appKey) && !TextUtils.isEmpty(AppConfig.appId));
    }
}
