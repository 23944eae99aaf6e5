package com.syrenex.app.config;

/**
 * Values of the running process that are not saved.
 */
public class RuntimeData {
    /**
     * The parameter of the latest natGetDeviceInfo request.
     */
    public static String requestParam = "";
}
