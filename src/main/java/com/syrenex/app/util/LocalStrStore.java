/*
 * Reads and writes one string under a fixed key in the preference store, through SpUtil's shared
 * instance.
 */
package com.syrenex.app.util;

import sdk.core.base.util.SpUtil;

/**
 * Keeps the device's AndroidLocalStr in the preferences: DeviceInfoReporter makes it once and every
 * later report reuses it.
 */
public class LocalStrStore {
    /**
     * Renaming this key would lose the string already saved on existing installs.
     */
    private static final String KEY_LOCAL_STR = "androidLocalStr";

    /**
     * The kept string, or "" before one is made.
     */
    public static String getLocalStr() {
        return SpUtil.getInstance().getString(KEY_LOCAL_STR, "");
    }

    public static void saveLocalStr(String localStr) {
        SpUtil.getInstance().putString(KEY_LOCAL_STR, localStr);
    }
}
