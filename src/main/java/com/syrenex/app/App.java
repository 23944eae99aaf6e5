/*
 * Runs once per process, before any screen. It fills the shared static settings in AppConfig,
 * DeviceConfig and UrlConfig from the manifest, then starts the X5 init, whose result arrives
 * later through the callback.
 */
package com.syrenex.app;

import android.app.Application;

import com.fc.tjlib.base.AppContext;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.config.DeviceConfig;
import com.syrenex.app.ui.memory.MemoryManager;
import com.tencent.smtt.sdk.QbSdk;

import app.core.base.event.EventDispatcher;
import sdk.core.base.config.ConfigReader;

/**
 * The application: sets the context holder, reads the game settings from the manifest
 * meta-data, starts the X5 init (its result is kept in AppConfig.x5InitState and goes out as
 * event 14: arg1 1 with the X5 core, 0 with the system web view) and hands memory callbacks to
 * MemoryManager.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before readSettings, since AppConfig.getVersionName reads the package through
        // AppContext.get().
        AppContext.init(this);
        readSettings();
        // MemoryManager must be a ComponentCallbacks to be registered here; it then receives the
        // system's configuration and low-memory calls.
        registerComponentCallbacks(MemoryManager.getInstance());
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                // Until this runs, x5InitState keeps its starting -1, so readers can tell a
                // pending init from a finished one.
                AppConfig.x5InitState = isX5 ? 1 : 0;
                EventDispatcher.getInstance().send(14, AppConfig.x5InitState, 0, null);
            }
        });
    }

    /**
     * Meta-data: XYOUXI_AppKey, XYOUXI_AppId, XYOUXI_Channel, XYOUXI_BaseUrl, XYOUXI_SignSuffix,
     * XYOUXI_Verify ("0" turns the startup check of appKey and appId off) and XYOUXI_Test ("1"
     * for a test build).
     */
    private void readSettings() {
        AppConfig.appKey = metaValue("XYOUXI_AppKey");
        AppConfig.appId = metaValue("XYOUXI_AppId");
        AppConfig.channel = metaValue("XYOUXI_Channel");
        AppConfig.signSuffix = metaValue("XYOUXI_SignSuffix");
        // Only the exact text "1" makes a test build; a missing key gives "" and so false.
        AppConfig.test = "1".equals(metaValue("XYOUXI_Test"));
        AppConfig.userAgentSuffix = AppConfig.getVersionName();
        // The test is inverted: only "0" turns verification off, so a missing key or any other
        // value keeps it on.
        DeviceConfig.verifyRequired = !"0".equals(metaValue("XYOUXI_Verify"));
        UrlConfig.baseUrl = metaValue("XYOUXI_BaseUrl");
    }

    /**
     * The value as text (a number in the manifest is kept as a number), or "" when missing.
     */
    private static String metaValue(String key) {
        String value = ConfigReader.getValue(key);
        return value == null ? "" : value;
    }
}
