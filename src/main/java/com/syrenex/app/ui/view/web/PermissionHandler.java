/*
 * Answers one H5 permission request per instance. The constructor either starts requestPermission
 * at once or, in retry mode, opens a settings page and sets pendingRetry. Types 1 and 2 launch a
 * runtime request through PermissionUtils, set pendingResult, and reply with JSON {"result":n}.
 * Types 3 and 4 reply at once with a bare "1" or "-2". The host calls consumePending to drain the
 * flags, and on a retry that call is what re-runs the check.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.ui.base.BaseActivity;

import java.util.List;

import lib.core.common.tools.AppLauncher;
import base.common.core.util.DeviceUtils;

/**
 * 权限处理器（JSBridge 业务处理类）
 * <p>
 * 负责请求系统权限以及从设置页返回后重新检查权限。
 * <p>
 * 支持四种权限类型（由 H5 传入的类型决定）：
 * <ul>
 *   <li>1 - 读取手机硬件信息 → READ_PHONE_STATE</li>
 *   <li>2 - 读写手机存储 → WRITE_EXTERNAL_STORAGE + READ_EXTERNAL_STORAGE</li>
 *   <li>3 - 查询通知权限</li>
 *   <li>4 - 查询悬浮窗权限</li>
 * </ul>
 *
 * @see PendingResultChecker
 */
public class PermissionHandler implements PendingResultChecker {
    /**
     * Used to launch the runtime request and to reach the application context. It is dereferenced
     * without a check, so it must be non-null.
     */
    private BaseActivity activity;
    private BridgeCallback callback;

    /** H5 请求的权限类型 */
    private int permissionType;
    /** 是否有待处理的批量权限请求结果 */
    private boolean pendingResult;
    /** 是否有待处理的重试权限（用户从设置页返回后需重新检测权限状态） */
    private boolean pendingRetry;

    /**
     * 构造权限处理器
     * <p>
     * {@code retry=false}：首次请求，立即触发权限申请流程<br>
     * {@code retry=true}：先跳转系统设置页（让用户手动开启权限），
     * 返回后在 {@link #consumePending()} 中重新检查权限
     *
     * @param activity       BaseActivity 实例
     * @param permissionType 权限类型（参见常量 1/2/3/4）
     * @param retry          false=立即请求权限，true=先引导进入设置页
     * @param callback       通用 Bridge 回调，用于返回权限请求结果
     */
    public PermissionHandler(BaseActivity activity, int permissionType, boolean retry, BridgeCallback callback) {
        this.activity = activity;
        this.permissionType = permissionType;
        this.callback = callback;
        // In retry mode, nothing is checked now. The flag makes the first consumePending run
        // requestPermission.
        if (retry) {
            // 重试模式：先引导用户前往系统设置页，回来后再触发检测
            pendingRetry = true;
            // Any type other than 1–4 opens no settings page, but pendingRetry is still set.
            if (permissionType == 1 || permissionType == 2) {
                PermissionUtils.openAppSettings(activity.getApplication());
            } else if (permissionType == 3) {
                PermissionUtils.openNotificationSettings(activity.getApplication());
            } else if (permissionType == 4) {
                PermissionUtils.openOverlaySettings(activity.getApplication());
            }
        } else {
            requestPermission();
        }
    }

    /**
     * 请求对应类型的系统权限
     * <p>
     * 运行时权限（如 READ_PHONE_STATE）使用 PermissionUtils 批量申请；
     * 通知、悬浮窗通过 NotificationManagerCompat / AppLauncher
     * 直接查询状态并通过 callback 返回。
     * 发起申请时设置 pendingResult 标志，在 {@link #consumePending()} 中消费。
     */
    private void requestPermission() {
        // Stays null for types 3, 4 and any other value, so no runtime request is made and
        // pendingResult stays false. For an unknown type, no reply is sent at all.
        String[] requestPermission = null;
        if (permissionType == 1) {
            requestPermission = new String[]{Manifest.permission.READ_PHONE_STATE};
        } else if (permissionType == 2) {
            requestPermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else if (permissionType == 3) {
            // Replies directly with a bare "1" or "-2", not the JSON form used for types 1 and 2.
            boolean notificationsEnabled = NotificationManagerCompat.from(activity.getApplicationContext()).areNotificationsEnabled();
            callback.onResponse(notificationsEnabled ? "1" : "-2");
        } else if (permissionType == 4) {
            if (AppLauncher.isSupported(activity.getApplicationContext())) {
                callback.onResponse("1");
            } else {
                callback.onResponse("-2");
            }
        }
        if (requestPermission != null) {
            // The flag is set before the request starts, so consumePending reports it even if no
            // result has arrived yet.
            pendingResult = true;
            PermissionUtils.requestPermissions(activity, requestPermission, new PermissionCallback() {
                @Override
                public void onGranted() {
                    if (permissionType == 1) {// 读取手机硬件信息
                        String deviceId = DeviceUtils.getDeviceId();
                        String deviceId0 = DeviceUtils.getImei(0);
                        String deviceId1 = DeviceUtils.getImei(1);
                        // The permission was granted, but the device id and both IMEI slots came
                        // back empty, which gives -10. Any one non-empty value gives 1.
                        if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(deviceId0) && TextUtils.isEmpty(deviceId1)) {
                            // 有权限，但是没获取到
                            callback.onResponse("{\"result\":-10}");
                        } else {
                            callback.onResponse("{\"result\":1}");
                        }
                    } else {
                        // Type 2 always reports 1 once granted.
                        callback.onResponse("{\"result\":1}");
                    }
                }

                @Override
                public void onDenied(List<String> failedPermissions, boolean doNotAskAgain) {
                    // 判断权限是否是 不再授权
                    if (doNotAskAgain) {
                        // Never ask again gives -2, and a plain denial gives -1.
                        callback.onResponse("{\"result\":-2}");
                    } else {
                        callback.onResponse("{\"result\":-1}");
                    }
                }
            });
        }
    }

    /**
     * PendingResultChecker 契约实现：消费 pending 标志
     * <p>
     * 处理两类待处理操作：
     * <ol>
     *   <li><b>pendingResult</b> - 批量权限请求返回，消费后返回 true</li>
     *   <li><b>pendingRetry</b> - 重试权限流程，重新检测权限后返回 true</li>
     * </ol>
     *
     * @return true=消费了待处理操作；false=无待处理操作
     */
    @Override
    public boolean consumePending() {
        // pendingResult takes priority and is cleared without asking again. Retry trace for type
        // 1: the first call finds only pendingRetry, runs requestPermission (which sets
        // pendingResult), clears pendingRetry and returns true. The second call clears
        // pendingResult and returns true. The third returns false.
        if (pendingResult) {
            pendingResult = false;
            return true;
        }
        if (pendingRetry) {
            requestPermission();
        }
        // pendingRetry is tested again after requestPermission, which never changes it, so a retry
        // is always consumed here.
        if (pendingRetry) {
            pendingRetry = false;
            return true;
        }
        return false;
    }
}
