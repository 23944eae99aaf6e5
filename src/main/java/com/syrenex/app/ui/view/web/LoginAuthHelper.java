package com.syrenex.app.ui.view.web;

import android.net.Uri;

import com.fc.tjlib.base.AppContext;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.jsbridge.BridgeCallback;

import java.util.ArrayList;

import lib.core.common.tools.AppLauncher;
import lib.core.common.system.AppUtil;

import org.json.JSONObject;

/**
 * 应用间登录授权辅助类
 * <p>
 * 调用 {@link #startLoginAuth} 拉起目标应用的登录授权页，
 * 并通过 {@link #finishAuth} 回传结果给调用方 H5。
 */
public class LoginAuthHelper {

    /**
     * Holds the callback of the launch that succeeded until finishAuth delivers a result. A later
     * successful startLoginAuth replaces it.
     */
    private BridgeCallback callback;

    public static LoginAuthHelper getInstance() {
        return LoginAuthHolder.instance;
    }

    private LoginAuthHelper() {
    }

    /**
     * 登录授权结果回传
     */
    public void finishAuth(int status, String authInfo, String errMsg) {
        if (callback != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("status", status);
                object.put("authInfo", authInfo);
                object.put("errMsg", errMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onResponse(object.toString());
            // The callback is cleared after one delivery, so repeated finishAuth calls reach H5
            // only once.
            callback = null;
        }
    }

    /**
     * 启动登录授权页
     *
     * @param packageNames 目标应用包名列表
     * @param data         授权数据
     * @param callback     登录授权结果回调
     */
    public void startLoginAuth(ArrayList<String> packageNames, String data, BridgeCallback callback) {
        if (packageNames != null) {
            boolean isHaveApp = false;
            // Packages are tried in list order. The first one that is installed and launches
            // (launch returns 1) wins, and its callback is kept for finishAuth.
            for (String packageName : packageNames) {
                boolean isAppInstall = AppUtil.isInstalled(packageName);
                if (isAppInstall) {
                    String isTest;
                    if (AppConfig.isTest()) {
                        isTest = "1";
                    } else {
                        isTest = "0";
                    }
                    String callUrl = String.format("xyxlogin://%s/loginAuth?data=%s&gamePkg=%s&fromType=apph5&isTest=%s", packageName, Uri.encode(data), Uri.encode(AppContext.get().getPackageName()), isTest);
                    int start = AppLauncher.launch(AppContext.get(), callUrl);
                    if (start == 1) {
                        this.callback = callback;
                        return;
                    }
                    // 已安装但拉起失败
                    isHaveApp = true;
                }
            }
            // Status 0 means no listed package is installed. -3 means at least one was installed
            // but none launched. A null package list sends no callback at all.
            if (!isHaveApp) {
                callback.onResponse("{\"status\":0,\"errMsg\":\"" +
                        "应用未安装" +
                        "\"}");
            } else {
                callback.onResponse("{\"status\":-3,\"errMsg\":\"" +
                        "应用不支持" +
                        "\"}");
            }
        }
    }

    private static final class LoginAuthHolder {
        private static final LoginAuthHelper instance = new LoginAuthHelper();
    }
}
