/*
 * Requests a fixed pair of storage permissions through the library's PermissionUtils and turns its
 * result into this class's callback with numeric codes.
 */
package com.syrenex.app.util;

import android.Manifest;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;

import com.fc.tjlib.permission.PermissionUtils;

import java.util.List;

/**
 * The permissions the main screens need before the game starts: storage, for the game's files,
 * saved pictures and downloads.
 */
public class PermissionHelper {
    /**
     * Both are asked for in one request.
     */
    private static final String[] STARTUP_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * onDenied gets -1 when the user may be asked again, -2 when only the settings page can grant
     * (never ask again), and the refused permissions joined by ",".
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied(int code, String msg);
    }

    private final ComponentActivity activity;
    private final PermissionCallback callback;

    public PermissionHelper(ComponentActivity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * onGranted at once when all are held, otherwise after the user grants them.
     */
    public void requestPermissions() {
        PermissionUtils.requestPermissions(activity, STARTUP_PERMISSIONS, new com.fc.tjlib.permission.PermissionCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied(List<String> deniedPermissionList, boolean isNeverAskAgain) {
                // The never-ask-again flag picks the code. For example, both refused while asking
                // may continue gives -1 and
                // "android.permission.READ_EXTERNAL_STORAGE,android.permission.WRITE_EXTERNAL_STORAGE".
                callback.onDenied(isNeverAskAgain ? -2 : -1, TextUtils.join(",", deniedPermissionList));
            }
        });
    }
}
