/*
 * Gathers device and app attributes into JSON, encodes the JSON, and passes it with a status code
 * to a callback. collectDeviceIds picks the route. sourceType 2 reports at once with code 1. On
 * Android 10+ OaidHelper is asked for an OAID and its success or error maps to a status code.
 * Older versions check READ_PHONE_STATE and report 1, -8 or -9. reportDeviceInfo adds identifier
 * blocks only for code 1 outside sourceType 2, may change the code to -10, and loads or derives a
 * persisted local ID. The OAID fields are set in the callback before reportDeviceInfo reads them.
 */
package com.syrenex.app.util;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import base.common.core.app.AppInfoUtils;
import lib.core.common.tools.Md5Utils;
import lib.core.common.log.Logger;
import base.common.core.net.codec.RequestEncoder;
import base.common.core.util.DeviceUtils;
import lib.core.common.codec.text.DataEncoder;
import sdk.core.base.util.SpUtil;
import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.util.emulator.EmulatorChecker;
import com.syrenex.app.util.security.SignatureUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集设备信息
 */
public class DeviceInfoReporter {
    /**
     * Called once per reportDeviceInfo with the encoded JSON string.
     */
    public static interface DeviceInfoCallback {
        void onResult(int statusCode, String deviceData);//statusCode获取状态码 正向为结果码，反向为错误码,取负数
    }

    private Activity activity;
    private DeviceInfoCallback callback;

    private String appKey;
    private int sourceType;

    /**
     * Set to 1 on OAID success, or to the negated error code on failure. It stays 0 until
     * OaidHelper answers and is sent only on Android 10+.
     */
    private int oaidStatus;
    private String oaid;
    private String oaidExtra;
    private int oaidFrom;

    public DeviceInfoReporter(Activity activity, DeviceInfoCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * A JSONException stops filling the object, but the partly filled JSON is still encoded and
     * passed to the callback.
     */
    public void reportDeviceInfo(int statusCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Mac", DeviceUtils.getMacAddress());
            jsonObject.put("VersionCode", AppInfoUtils.getAppInfo(activity.getApplication().getPackageName()).versionCode);
            jsonObject.put("VersionName", AppInfoUtils.getAppInfo(activity.getApplication().getPackageName()).versionName);
            jsonObject.put("Channel", AppConfig.channel);
            jsonObject.put("Notification", DeviceUtils.isNotificationEnabled(activity.getApplication()));
            jsonObject.put("manufacturer", DeviceUtils.getManufacturer());
            jsonObject.put("brand", DeviceUtils.getBrand());
            jsonObject.put("modelName", DeviceUtils.getModelName());
            jsonObject.put("Model", DeviceUtils.getModel());//型号
            jsonObject.put("AndroidId", DeviceUtils.getAndroidId());
            jsonObject.put("SysVer", DeviceUtils.getSystemVersion());
            int sysVerInt = Build.VERSION.SDK_INT;
            jsonObject.put("SysVerInt", String.valueOf(sysVerInt));
            // LkId is added only when collectDeviceIds received a non-empty appKey.
            if (!TextUtils.isEmpty(appKey)) {
                jsonObject.put("LkId", SignatureUtil.getSignatureMd5(activity.getPackageName()));
            }

            // Width then height, for example "1080x2340"; the same string feeds the local ID hash
            // below.
            String screenResolution = "" + AppConfig.screenWidth + "x" + AppConfig.screenHeight;
            jsonObject.put("ScreenResolution", screenResolution);
            // getScreenSize receives the height before the width, which is the reverse of the
            // resolution string.
            jsonObject.put("ScreenSize", DeviceUtils.getScreenSize(activity, AppConfig.screenHeight, AppConfig.screenWidth));
            jsonObject.put("PackageName", activity.getPackageName());
            jsonObject.put("emulator", EmulatorChecker.check(activity.getApplicationContext()));
            if (sysVerInt >= Build.VERSION_CODES.Q) {
                jsonObject.put("oaidStatus", this.oaidStatus);
            }
            //设备标识
            String androidLocalStr = LocalStrStore.getLocalStr();

            JSONObject imeiInfo = new JSONObject();
            /*正向结果码 1
             Q 版本正向上传 OAId
             Q 版本以下上传 设备号，IMEI1，IMEI2
             */
            if (statusCode == 1 && sourceType != 2) {
                String imei1 = null, imei2 = null, deviceId = null;
                if (sysVerInt >= Build.VERSION_CODES.Q) {
                    // 设备版本在 Android 10+ 上传 OAID
                    deviceId = this.oaid;
                    imeiInfo.put("OAID", this.oaid);
                    imeiInfo.put("oaidFrom", this.oaidFrom);
                    imeiInfo.put("VAID", "");
                    imeiInfo.put("AAID", "");
                    if (!TextUtils.isEmpty(oaidExtra)) {
                        imeiInfo.put("oaidExtra", oaidExtra);
                    }
                    jsonObject.put("OAIDInfo", imeiInfo);
                } else {
                    // 设备版本在 Android 10- 上传 IMEI
                    deviceId = DeviceUtils.getDeviceId();
                    //imei
                    imei1 = DeviceUtils.getImei(0);
                    imei2 = DeviceUtils.getImei(1);

                    imeiInfo.put("DeviceId", deviceId);
                    imeiInfo.put("IMEI1", imei1);
                    imeiInfo.put("IMEI2", imei2);

                    // When all three IDs are empty the status becomes -10, but the ImeiInfo block
                    // is still attached.
                    if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(imei1) && TextUtils.isEmpty(imei2)) {
                        statusCode = -10;
                    }
                    imeiInfo.put("IMSI", DeviceUtils.getImsi());
                    imeiInfo.put("SerialNumber", DeviceUtils.getSerialNumber());
                    jsonObject.put("ImeiInfo", imeiInfo);
                }

                // Only when no ID is stored and a device ID exists: the MD5 of device ID + Android
                // ID + resolution is saved, so later reports reuse it.
                if (TextUtils.isEmpty(androidLocalStr) && !TextUtils.isEmpty(deviceId)) {
                    // 采用OAID或设备号、androidid、屏幕分辨率生成
                    androidLocalStr = Md5Utils.md5(deviceId + DeviceUtils.getAndroidId() + screenResolution);
                    LocalStrStore.saveLocalStr(androidLocalStr);
                }
            }

            // A fallback ID is generated and persisted whenever none is stored yet. This covers
            // every non-1 status and sourceType 2.
            if (TextUtils.isEmpty(androidLocalStr)) {
                androidLocalStr = Md5Utils.md5(DeviceUtils.generateId());
                LocalStrStore.saveLocalStr(androidLocalStr);
            }

            if (!TextUtils.isEmpty(androidLocalStr)) {
                jsonObject.put("AndroidLocalStr", androidLocalStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d("tag", "device info:" + jsonObject.toString());
        // The JSON is logged as plain text, then passed through DataEncoder and RequestEncoder in
        // that order; the callback receives the result.
        String encrypt = RequestEncoder.encode(DataEncoder.encode(jsonObject.toString()));
        // Without a callback the result is dropped.
        if (this.callback != null) {
            this.callback.onResult(statusCode, encrypt);
        }
    }

    public void collectDeviceIds(int sourceType, String appKey) {
        this.sourceType = sourceType;
        this.appKey = appKey;

        // sourceType 2 skips OAID lookup and permission checks and reports code 1 straight away,
        // and reportDeviceInfo then leaves out the identifier blocks.
        if (this.sourceType == 2) {
            this.reportDeviceInfo(1);
            return;
        }

        int sysVerInt = Build.VERSION.SDK_INT;

        if (sysVerInt >= Build.VERSION_CODES.Q) {
            // The OAID SDK type comes from stored preferences under "oaidGetSdkType", defaulting
            // to 1.
            int sdkType = SpUtil.getInstance().getInt("oaidGetSdkType", 1);

            new OaidHelper(this.activity.getApplicationContext(), sdkType).getOaid(
                    new OaidHelper.OaidCallback() {
                        @Override
                        public void onSuccess(String oaid, String oaidExtra, int source) {
                            // oaidStatus is 1 even when the OAID turns out empty (-7) or starts
                            // with "00000" (-5); in those cases it is neither stored nor used for
                            // the local ID.
                            oaidStatus = 1;
                            DeviceInfoReporter.this.oaidExtra = oaidExtra;
                            if (TextUtils.isEmpty(oaid)) {
                                reportDeviceInfo(-7);
                            } else if (oaid.startsWith("00000")) {
                                reportDeviceInfo(-5);
                            } else {
                                DeviceInfoReporter.this.oaid = oaid;
                                DeviceInfoReporter.this.oaidFrom = source;
                                reportDeviceInfo(1);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errorMsg) {
                            // Error codes 0 to 5 map to statuses -1, -3, -2, -4, -6 and 0. Any
                            // other code reports nothing, so the callback never fires.
                            oaidStatus = -errCode;
                            switch (errCode) {
                                case 0:
                                    reportDeviceInfo(-1);
                                    break;
                                case 1:
                                    reportDeviceInfo(-3);
                                    break;
                                case 2:
                                    reportDeviceInfo(-2);
                                    break;
                                case 3:
                                    reportDeviceInfo(-4);
                                    break;
                                case 4:
                                    reportDeviceInfo(-6);
                                    break;
                                case 5:
                                    reportDeviceInfo(0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
            );
        } else {
            boolean hasPermission = PermissionUtils.hasPermission(this.activity.getApplication(),
                    Manifest.permission.READ_PHONE_STATE);
            if (hasPermission) {
                reportDeviceInfo(1);
            } else {
                // Below Android 6.0 a missing permission leads to no report at all.
                if (sysVerInt >= Build.VERSION_CODES.M) {
                    // 6.0+ 拒绝权限
                    boolean shouldShow = this.activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
                    // true, meaning the user denied before but can be asked again, reports -8;
                    // false reports -9.
                    if (shouldShow) {
                        reportDeviceInfo(-8);
                    } else {
                        reportDeviceInfo(-9);
                    }
                }
            }
        }
    }
}
