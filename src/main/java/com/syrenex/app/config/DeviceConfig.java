/*
 * A single static switch, true by default, which App.readSettings clears only when the manifest
 * says "0".
 */
package com.syrenex.app.config;

/**
 * Whether the game settings (appKey and appId) are verified at startup. Set from the manifest
 * meta-data by the Application.
 */
public class DeviceConfig {
    public static boolean verifyRequired = true;

    /**
     * True when the startup checks the game settings.
     */
    public static boolean isSupported() {
        return verifyRequired;
    }
}
