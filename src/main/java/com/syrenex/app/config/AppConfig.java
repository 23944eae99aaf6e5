/*
 * All fields are plain statics that any part of the app reads and writes; none is saved, so each
 * process start begins from the defaults below.
 */
package com.syrenex.app.config;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fc.tjlib.base.AppContext;

/**
 * Settings and state of the game shell. appKey, appId, channel, signSuffix, test and
 * userAgentSuffix are set by the Application from the manifest meta-data; the rest is state the
 * screens and the bridge share.
 */
public class AppConfig {
    /**
     * These start as "" and stay non-null through startup, because App.metaValue turns a missing
     * key into "".
     */
    public static String appKey = "";
    public static String appId = "";
    public static String channel = "";

    /**
     * Appended to the signature digest by SignatureUtil.
     */
    public static String signSuffix = "";

    /**
     * Appended to the web views' user agent after UrlConfig.userAgentPrefix.
     */
    public static String userAgentSuffix = "";

    /**
     * A test build: login hand-offs ask the other app for its test mode.
     */
    public static boolean test;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * The X5 init result of event 14: -1 until it arrives, then 1 with the X5 core and 0 with the
     * system web view.
     */
    public static int x5InitState = -1;

    /**
     * Set when PayActivity comes back to the front; the main page then loads payResultUrl.
     */
    public static boolean payReturned;
    public static String payResultUrl = "";

    public static boolean hasGameLogin;
    public static String gameUid = "";

    /**
     * Decode options of the picture preview: RGB_565, half the memory of full colour.
     */
    public static final BitmapFactory.Options previewLoadOption = new BitmapFactory.Options();

    static {
        // Set once in the static initialiser, so every decode that passes this shared Options
        // object gets 565 pixels; changing a field here changes it for all of them.
        previewLoadOption.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public static boolean isTest() {
        return test;
    }

    /**
     * The app's versionName, or "" when the package cannot be read.
     */
    public static String getVersionName() {
        try {
            // Flag 0 asks for the plain package info; versionName is the version name as the
            // manifest gives it.
            return AppContext.get().getPackageManager().getPackageInfo(AppContext.get().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With "" here, the user agent gets nothing after the prefix.
            return "";
        }
    }
}
