/*
 * Hosts the game's web view and drives its start-up through guarded steps. Each onResume records
 * the screen size and, on Android 10 and up, checks app keys, requests permissions and runs
 * checkProtocol once granted. An agreed protocol first collects device ids into urlParam. Either
 * way initX5ThenLoad registers for dispatcher events, and loadWebPage builds the ViewWeb and loads
 * baseUrl plus urlParam. Destroying the activity ends the whole process.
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

/**
 * Startup chain: onResume checks config, then permissions, then protocol agreement. It may collect
 * device ids, then waits on X5 and loads the page. EventDispatcher codes drive the later steps.
 */
public class MainActivity extends BaseActivity implements Handler.Callback, ActivityCallback {

    /**
     * Set by loadWebPage before its first load so later calls from the delayed runnable, event 14
     * or a repeated protocol check return early; only resetSession clears it.
     */
    private boolean webStarted;
    private RelativeLayout permissionLayout;
    private ViewWelcome welcomeView;
    private ViewWeb webView;
    private RelativeLayout webParentLayout;
    private PermissionHelper permissionHelper;
    /**
     * Query suffix appended to UrlConfig.baseUrl; it stays empty until the device-id callback in
     * fetchGameUrl replaces it.
     */
    private String urlParam = "";
    private Handler handler;

    /**
     * checkProtocol acts only while this is true and clears it, so repeated onResume calls do not
     * restart loading; event 30 sets it again.
     */
    private boolean needsProtocolCheck = true;
    /**
     * Set by event 30 and consumed once by fetchGameUrl, which then notifies the page instead of
     * collecting device ids.
     */
    private boolean wapAgreed;

    @Override
    public boolean handleMessage(@NonNull Message message) {
        return false;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webParentLayout = findViewById(R.id.webParent);
        welcomeView = findViewById(R.id.viewWel);
        welcomeView.init();
        welcomeView.start();
        handler = new Handler(this);
        permissionLayout = findViewById(R.id.permissionRL);
        permissionLayout.setVisibility(View.GONE);
    }

    @Override
    public void setupViews() {
        Logger.log("tag mainAty loadData time:" + System.currentTimeMillis());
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
        // While the welcome view is still up, back always asks to exit rather than reaching the
        // page.
        if (welcomeView.getVisibility() == View.VISIBLE) {
            showExitDialog();
        } else {
            // With a page and a network, back is passed to the page as wapClickBack and dropped
            // while isLoading reports true; without either, the exit dialog is shown.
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
        // Killing its own pid ends every component of the app process, not just this activity, so
        // cleanup and web view teardown have to come first.
        ProcessUtil.cleanupProcess(getApplicationContext());
        if (webView != null) {
            webView.destroyWebView();
        }
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen size is refreshed on every resume, before the version guard, so AppConfig stays
        // current even on older systems.
        int[] screenResolution = ScreenUtil.getScreenSize(this);
        AppConfig.screenWidth = screenResolution[0];
        AppConfig.screenHeight = screenResolution[1];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        // A missing key stops the chain here with an exit-only dialog, and permissions are never
        // requested.
        if (!isConfigReady()) {
            showDataErrorDialog();
            return;
        }

        checkPermissions();
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (permissionHelper == null) {
                permissionHelper = new PermissionHelper(this, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkProtocol();
                    }

                    @Override
                    public void onDenied(int code, String msg) {
                    }
                });
            }

            permissionHelper.requestPermissions();
        } else {
            checkProtocol();
        }
    }

    @Override
    public void handleEvent(int code, int arg1, int arg2, Object obj) {
        // 14 stores and persists arg1 as the X5 status, then loads. 15 resets the session. 999
        // starts FrontService. 40 hides the welcome view. 30 marks agreement from the page and re-runs the
        // protocol check. Other codes are ignored.
        switch (code) {
            // arg1 is kept in AppConfig for the -1 check in initX5ThenLoad and persisted under
            // x5init; loadWebPage returns early if a load already began.
            case 14:
                AppConfig.x5InitState = arg1;
                SpUtil.getInstance().putInt("x5init", arg1);
                loadWebPage();
                break;
            case 15:
                resetSession(arg1, arg2);
                break;
            case 999:
                ProcessUtil.restartProcess(getApplicationContext());
                break;
            case 40:
                welcomeView.hide();
                break;
            // Trace: with the stored agreement now true, checkProtocol reaches fetchGameUrl, which
            // sends wapPermissionAgree; if it is still false, initX5ThenLoad runs again but
            // loadWebPage returns once webStarted is set.
            case 30:
                wapAgreed = true;
                needsProtocolCheck = true;
                checkProtocol();
                break;
        }
    }

    public void resetSession(int resetCache, int resetToken) {
        // Clearing webStarted lets the next loadWebPage call start a fresh load; a flag value of 1
        // selects each reset, and any other value skips it.
        ActivityStack.finishAll();
        webStarted = false;
        if (resetToken == 1) {
            SpUtil.getInstance().putString("token", "");
        }
        if (resetCache == 1) {
            CookieManager.getInstance().removeAllCookie();
            webView.clearWebData();
        }
        setupViews();
    }


    private void checkProtocol() {

        // The default of false sends a fresh install down the not-agreed branch, which loads the
        // page without collecting device ids first.
        boolean agreed = SpUtil.getInstance().getBoolean("userHasAgreeProtocol", false);
        if (agreed) {
            if (needsProtocolCheck) {
                needsProtocolCheck = false;
                fetchGameUrl();
            }
        } else if (needsProtocolCheck) {
            needsProtocolCheck = false;
            initX5ThenLoad();
        }
    }

    private void initX5ThenLoad() {
        // Needed so EventDispatcher codes reach this activity; onExit unregisters.
        EventDispatcher.getInstance().register(this);
        // Defaults to true until onResultCallback records a success, so the first launch never
        // waits on X5.
        boolean firstLaunch = SpUtil.getInstance().getBoolean("firstlauncherapp", true);
        if (firstLaunch) {
            loadWebPage();
        } else if (AppConfig.x5InitState == -1) {
            // X5 尚未初始化时延迟等待
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires 2000 ms later; if event 14 arrived first and loaded the page,
                    // webStarted makes this call return.
                    loadWebPage();
                }
            }, 2000);
        } else {
            loadWebPage();
        }
    }

    private void loadWebPage() {
        if (webStarted) {
            return;
        }
        webStarted = true;
        if (webView == null) {
            webView = new ViewWeb(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Index 0 places the view beneath the existing children of webParent, so they draw
            // over it.
            webParentLayout.addView(webView, 0, layoutParams);
        }
        webView.loadUrl(MainActivity.this, UrlConfig.baseUrl + urlParam);
    }

    private void fetchGameUrl() {
        if (wapAgreed) {
            wapAgreed = false;
            sendToWeb("wapPermissionAgree", "");
        } else {
            DeviceInfoReporter reporter = new DeviceInfoReporter(this, new DeviceInfoReporter.DeviceInfoCallback() {
                @Override
                public void onResult(int status, String param) {
                    urlParam = param;
                    initX5ThenLoad();
                }
            });
            reporter.collectDeviceIds(1, "");
        }
    }

    private boolean isConfigReady() {
        // Passes when DeviceConfig reports no support, and otherwise needs both keys; for example,
        // supported with appId set but appKey empty fails.
        return !DeviceConfig.isSupported() || (!TextUtils.isEmpty(AppConfig.appKey) && !TextUtils.isEmpty(AppConfig.appId));
    }

    @Override
    public void onResultCallback(boolean isSuccess, String msg) {
        super.onResultCallback(isSuccess, msg);
        // Success with a non-empty msg schedules a Wi-Fi reload, and any success marks the first
        // launch done, so later starts may wait on X5.
        if (isSuccess) {
            if (!TextUtils.isEmpty(msg)) {
                loadWifiPage(msg);
            }
            SpUtil.getInstance().putBoolean("firstlauncherapp", false);
        }
        if (!isSuccess) {
            // The visibility is checked when the hide is posted, not when the runnable later runs.
            if (welcomeView.getVisibility() == View.VISIBLE) {
                long millis = TimeUtil.getWelcomeDelay();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        welcomeView.hide();
                    }
                }, millis);
            }
        }
    }

    private void loadWifiPage(String networkType) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms later; Locale.ROOT keeps lowercasing independent of device language,
                // so "WIFI" matches and "4G" does not.
                if (networkType.toLowerCase(Locale.ROOT).contains("wifi")) {
                    webView.loadUrl(MainActivity.this, UrlConfig.baseUrl + urlParam);
                }
            }
        }, 500);
    }

    private void showDataErrorDialog() {
        // Mode 1 gives one button; with cancel and outside touch disabled, that button calling
        // onExit is the only way out.
        final ButtonDialog dialog = new ButtonDialog(this, 1);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onConfirm() {
                dialog.cancel();
                onExit();
            }
        });
        dialog.setTitle("获取游戏相关数据错误，请求联系开发者");
        dialog.setMessage("");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setSingleButtonText("退出");
        dialog.show();
    }

    public void showExitDialog() {
        // Mode 2 gives two buttons: left and back close the dialog, right calls onExit; outside
        // touches are ignored.
        final ButtonDialog dialog = new ButtonDialog(this, 2);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onBack() {
                dialog.cancel();
            }

            @Override
            public void onLeftClick() {
                dialog.cancel();
            }

            @Override
            public void onRightClick() {
                dialog.cancel();
                onExit();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("确定要退出吗?");
        dialog.setMessage("");
        dialog.setFirstButtonText("取消");
        dialog.setSecondButtonText("退出");
        dialog.show();
    }

    @Override
    public void onExit() {
        // Resources, event registration and the analytics flush are handled before
        // ActivityUtil.finishWithAnim ends the activity.
        ProcessUtil.cleanupProcess(getApplicationContext());
        EventDispatcher.getInstance().unregister(this);
        MobclickAgent.onKillProcess(getApplicationContext());
        ActivityUtil.finishWithAnim(this, 0);
        current = null;
    }

}
