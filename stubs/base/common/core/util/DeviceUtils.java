/*
 * Stand-in for the outside device-info helper (served by no registry). The first commit called it
 * as base.common.core.util.DeviceUtils and lib.core.common.utils.DeviceIdUtils; this is the one
 * helper. Each value is read from the device: Build, Settings.Secure, TelephonyManager (only with
 * READ_PHONE_STATE; "" when refused or not readable), the network interfaces and the display.
 */
package base.common.core.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fc.tjlib.base.AppContext;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /** The device's product name. */
    public static String getModelName() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** The Android release, e.g. "10". */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(AppContext.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A new random id. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The hardware address of wlan0, e.g. "0a:1b:2c:3d:4e:5f", or "" when there is none.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The diagonal of the screen in inches, to one decimal, from the pixel size given and the
     * display's physical dots per inch.
     */
    public static String getScreenSize(Activity activity, int height, int width) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        double x = width / metrics.xdpi;
        double y = height / metrics.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(x * x + y * y));
    }

    /** The phone's device id (IMEI or MEID). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId() {
        TelephonyManager tm = telephony();
        if (tm == null) {
            return "";
        }
        try {
            return emptyIfNull(tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The IMEI of the given SIM slot (0 or 1). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(int slot) {
        TelephonyManager tm = telephony();
        if (tm == null) {
            return "";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return emptyIfNull(tm.getImei(slot));
            }
            return emptyIfNull(tm.getDeviceId(slot));
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The subscriber id (IMSI) of the SIM. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi() {
        TelephonyManager tm = telephony();
        if (tm == null) {
            return "";
        }
        try {
            return emptyIfNull(tm.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The hardware serial number. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        }
        if (!hasPhoneState()) {
            return "";
        }
        try {
            return emptyIfNull(Build.getSerial());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The telephony service, or null without READ_PHONE_STATE. */
    private static TelephonyManager telephony() {
        if (!hasPhoneState()) {
            return null;
        }
        return (TelephonyManager) AppContext.get().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static boolean hasPhoneState() {
        return ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
