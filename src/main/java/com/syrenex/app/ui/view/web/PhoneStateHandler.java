/*
 * Reads device identifiers through DeviceInfoReporter for the H5 page and returns
 * {"result":n,"data":"..."}. start stores the request type and parameter, also copying the
 * parameter into RuntimeData.requestParam. It asks for READ_PHONE_STATE only below Android 10,
 * when requestType is 0 and the permission is missing. Every other path reads straight away. A
 * launched request sets pendingPermission, which consumePending clears once.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.os.Build;

import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.config.RuntimeData;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.util.DeviceInfoReporter;

import java.util.List;

import lib.core.common.log.Logger;

/**
 * 手机状态处理器（JSBridge 业务处理类）
 * <p>
 * 读取设备信息，必要时先申请 READ_PHONE_STATE 权限，
 * 结果通过 BridgeCallback 回传给 H5。
 *
 * @see PendingResultChecker
 */
public class PhoneStateHandler implements PendingResultChecker {
    private BaseActivity activity;
    private BridgeCallback callback;

    /** 本次操作的请求类型 */
    private int requestType;
    /** JS 端传递的请求参数（透传给 DeviceInfoReporter） */
    private String requestParam;
    /** 是否发起了权限申请 */
    private boolean pendingPermission;

    public PhoneStateHandler(BaseActivity activity, BridgeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 启动设备信息读取流程
     * <p>
     * Android 10+ 直接读取；Android 低于 10 且 requestType == 0 时先检查权限。
     *
     * @param requestType  请求类型
     * @param requestParam 业务参数
     */
    public void start(int requestType, String requestParam) {
        // A missing or finishing activity returns early with no reply, leaving the stored fields
        // unchanged.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.requestType = requestType;
        this.requestParam = requestParam;
        RuntimeData.requestParam = requestParam;

        // The runtime request applies only below API 29; on API 29 and up, the read always happens
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 低于 10 需要动态获取 READ_PHONE_STATE 权限
            if (requestType != 0) {
                // 非 0 类型无需申请权限，直接读取
                fetchDeviceInfo();
                return;
            }
            // When the permission is already granted, the read goes ahead with no request.
            if (!PermissionUtils.hasPermission(activity.getApplication(), Manifest.permission.READ_PHONE_STATE)) {
                // The flag is set before the request, so consumePending sees it even while the
                // dialog is showing.
                pendingPermission = true;
                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        fetchDeviceInfo();
                    }

                    @Override
                    public void onDenied(List<String> failedPermissions, boolean doNotAskAgain) {
                        // The outcome does not block the read: grant and both kinds of denial all
                        // call fetchDeviceInfo, so this path always replies.
                        if (doNotAskAgain) {
                            // 用户选择不再询问：仍继续读取
                            fetchDeviceInfo();
                        } else {
                            // 用户拒绝权限但未选「不再询问」：同样继续读取
                            fetchDeviceInfo();
                        }
                    }
                });
            } else {
                fetchDeviceInfo();
            }
        } else {
            // Android 10+ 直接读取设备信息
            fetchDeviceInfo();
        }
    }

    /**
     * 执行设备信息读取
     * <p>
     * 使用已存储的 requestType / requestParam 委托 DeviceInfoReporter 读取，
     * 结果拼成 JSON 回传。
     */
    private void fetchDeviceInfo() {
        // A new reporter is built on each call, and it reads requestType and requestParam from the
        // fields. start must therefore have set them first.
        DeviceInfoReporter reporter = new DeviceInfoReporter(activity, new DeviceInfoReporter.DeviceInfoCallback() {
            @Override
            public void onResult(int result, String data) {
                // The JSON is built by string concatenation. For example, result 1 with data "abc"
                // gives {"result":1,"data":"abc"}.
                String json = "{\"result\":" + result + ",\"data\":\"" + data + "\"}";
                Logger.d("tag", "onCallBack:" + json);
                callback.onResponse(json);
            }
        });
        reporter.collectDeviceIds(requestType, requestParam);
    }

    /**
     * PendingResultChecker 契约实现：消费 pending 标志
     *
     * @return true=本次消费了权限申请标志
     */
    @Override
    public boolean consumePending() {
        // Returns true exactly once after a request was launched, whether or not its result has
        // arrived.
        if (pendingPermission) {
            pendingPermission = false;
            return true;
        }
        return false;
    }
}
