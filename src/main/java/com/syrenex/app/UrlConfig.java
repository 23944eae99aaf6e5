package com.syrenex.app;

/**
 * Web addresses of the game. baseUrl is read from the manifest meta-data by the Application.
 */
public class UrlConfig {
    /**
     * The game page every main screen loads; relative urls are resolved against it.
     */
    public static String baseUrl = "";

    /**
     * Appended to the web views' user agent, ahead of AppConfig.userAgentSuffix.
     */
    public static final String userAgentPrefix = " XYOUXI_APP";
}
