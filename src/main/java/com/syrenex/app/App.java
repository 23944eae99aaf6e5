package com.syrenex.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fc.tjlib.base.AppContext;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.config.DeviceConfig;
import com.syrenex.app.ui.memory.MemoryManager;
import com.tencent.smtt.sdk.QbSdk;

import app.core.base.event.EventDispatcher;

/**
 * The application: sets the context holder, reads the game settings from the manifest
 * meta-data, starts the X5 init (its result goes out as event 14: arg1 1 with the X5 core, 0
 * with the system web view) and hands memory callbacks to MemoryManager.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        readSettings();
        registerComponentCallbacks(MemoryManager.getInstance());
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                EventDispatcher.getInstance().send(14, isX5 ? 1 : 0, 0, null);
            }
        });
    }

    /**
     * Meta-data: XYOUXI_AppKey, XYOUXI_AppId, XYOUXI_Channel, XYOUXI_BaseUrl, XYOUXI_SignSuffix,
     * XYOUXI_Verify ("0" turns the startup check of appKey and appId off) and XYOUXI_Test ("1"
     * for a test build).
     */
    private void readSettings() {
        Bundle metaData;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            metaData = new Bundle();
        }
        AppConfig.appKey = metaValue(metaData, "XYOUXI_AppKey");
        AppConfig.appId = metaValue(metaData, "XYOUXI_AppId");
        AppConfig.channel = metaValue(metaData, "XYOUXI_Channel");
        AppConfig.signSuffix = metaValue(metaData, "XYOUXI_SignSuffix");
        AppConfig.test = "1".equals(metaValue(metaData, "XYOUXI_Test"));
        AppConfig.userAgentSuffix = AppConfig.getVersionName();
        DeviceConfig.verifyRequired = !"0".equals(metaValue(metaData, "XYOUXI_Verify"));
        UrlConfig.baseUrl = metaValue(metaData, "XYOUXI_BaseUrl");
    }

    /**
     * The value as text (a number in the manifest is kept as a number), or "" when missing.
     */
    private static String metaValue(Bundle metaData, String key) {
        Object value = metaData.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
