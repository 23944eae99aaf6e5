/*
 * Requests either storage access (mediaType 1) or camera access (any other mediaType) and reports
 * each outcome through a PermissionCallback. start stores the type and callback, then runs
 * requestPermission. On a denial, a two-button dialog is shown with texts taken from the
 * SelectionManager styles. The dialog either asks again or opens the app settings page, and in the
 * settings case it sets settingsPending. resume repeats the request only while settingsPending is
 * set.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.Manifest;

import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.config.PickerStyle;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.ButtonDialog;

import java.util.List;

public class PermissionHelper {

    private BaseActivity activity;
    private int mediaType;
    private PermissionCallback callback;

    /**
     * Set only when the dialog opens the app settings page. resume clears it and checks again, so
     * any other resume does nothing.
     */
    private boolean settingsPending;//外部权限管理

    public PermissionHelper(BaseActivity activity) {
        this.activity = activity;
    }

    private void requestPermission() {
        // Only this one permission decides whether a request is needed. The request itself for
        // type 1 also asks for WRITE_EXTERNAL_STORAGE.
        String targetPermission = mediaType == 1 ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.CAMERA;
        if (PermissionUtils.hasPermission(activity, targetPermission)) {
            callback.onGranted();
        } else {
            // onRequesting fires only when the permission is missing, before the system prompt
            // appears.
            callback.onRequesting();
            String[] permissions = mediaType == 1 ? new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            } : new String[]{Manifest.permission.CAMERA};
            PermissionUtils.requestPermissions(activity, permissions, new com.fc.tjlib.permission.PermissionCallback() {
                @Override
                public void onGranted() {
                    callback.onGranted();
                }

                @Override
                public void onDenied(List<String> denied, boolean forceDenied) {
                    // The denial is reported first and the dialog is shown after it. forceDenied
                    // selects the settings prompt instead of the rationale prompt.
                    callback.onDenied(forceDenied);
                    showRationale(forceDenied);
                }
            });
        }
    }

    private void showRationale(boolean permanentlyDenied) {
        final PickerStyle.Prompt prompt;
        // Storage prompts come from the primary style and camera prompts from the secondary style.
        if (mediaType == 1) {
            prompt =
                    permanentlyDenied ? SelectionManager.getInstance().getPrimaryStyle().settings :
                            SelectionManager.getInstance().getPrimaryStyle().rationale;
        } else {
            prompt =
                    permanentlyDenied ? SelectionManager.getInstance().getSecondaryStyle().settings :
                            SelectionManager.getInstance().getSecondaryStyle().rationale;
        }
        // The left button closes the dialog and reports onClose. The right button either asks
        // again, or, after a permanent denial, opens the app settings page, because the system
        // prompt is no longer shown in that case.
        final ButtonDialog dialog = new ButtonDialog(activity, 2);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onLeftClick() {
                dialog.cancel();
                callback.onClose();
            }

            @Override
            public void onRightClick() {
                dialog.cancel();
                if (permanentlyDenied) {
                    settingsPending = true;
                    PermissionUtils.openAppSettings(activity.getApplicationContext());
                } else {
                    requestPermission();
                }
            }
        });
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // one of its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(prompt.title);
        dialog.setMessage(prompt.content);
        //设置文字左对齐
        if (mediaType == 1){
            dialog.setMessageGravity("left");
        }
        dialog.setFirstButtonText(prompt.firstButton);
        dialog.setSecondButtonText(prompt.secondButton);
        dialog.show();
    }

    /**
     * Must run before resume can do anything, because requestPermission reads the callback and
     * mediaType stored here.
     */
    public void start(int mediaType, PermissionCallback callback) {
        this.callback = callback;
        this.mediaType = mediaType;
        requestPermission();
    }

    public void resume() {
        if (settingsPending) {
            settingsPending = false;
            requestPermission();
        }
    }


    /**
     * onDenied can be followed by onGranted or by another onDenied when the user asks again from
     * the dialog or returns from settings.
     */
    interface PermissionCallback{
        void onGranted();
        void onDenied(boolean forceDenied);
        void onClose();
        void onRequesting();
    }
}
