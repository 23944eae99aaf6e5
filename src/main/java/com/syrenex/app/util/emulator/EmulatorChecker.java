/*
 * Returns true when any of three signs points to an emulator: build properties holding generic or
 * emulator names, one of a fixed list of emulator device or library files existing, or a network
 * operator name equal to "android" ignoring case. The checks short-circuit in that order, so the
 * telephony service is only asked when the first two find nothing.
 */
package com.syrenex.app.util.emulator;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * Tells an emulator from a phone by the build fields, the emulator's device files and the
 * emulator's network operator name.
 */
public class EmulatorChecker {
    /**
     * Only existence is tested, and any single path present is enough.
     */
    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
    };

    /**
     * The Context is needed only for the operator check.
     */
    public static boolean check(Context context) {
        return checkBuild() || checkFiles() || checkOperator(context);
    }

    private static boolean checkBuild() {
        // Each term is a prefix or substring test on one field, except brand and device, which
        // must both start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86");
    }

    private static boolean checkFiles() {
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The emulator's radio names its operator "Android".
     */
    private static boolean checkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives false; the constant goes first, so a null operator
        // name also gives false instead of throwing.
        return telephonyManager != null && "android".equalsIgnoreCase(telephonyManager.getNetworkOperatorName());
    }
}
