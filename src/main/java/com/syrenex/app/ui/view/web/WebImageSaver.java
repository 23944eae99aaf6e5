/*
 * Saves an image shown in a web page to the device's DCIM/Camera folder. A long-press hit test or
 * a direct URL call stores the image string in imageUrl, then a confirm dialog and/or a storage
 * permission request run before saveImage. Network URLs go through ImageLoader: GIFs are copied
 * from its disk cache, and other images are re-encoded as PNG or JPEG. Any other string is treated
 * as a data URI and decoded from Base64. While a permission request or the settings screen is
 * pending, this object is registered with the controller; consumePending clears the matching flag
 * and, after settings, retries the save if write permission is now held.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import lib.common.core.image.ImageLoader;
import lib.common.core.image.listener.GifLoadListener;
import lib.common.core.image.listener.ImageLoadListener;
import lib.common.core.toast.ToastUtil;
import lib.core.common.utils.BitmapUtils;
import base.common.core.util.DeviceUtils;
import com.fc.tjlib.base.AppContext;
import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.tencent.smtt.sdk.WebView;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.ButtonDialog;

import java.io.File;
import java.util.List;

/**
 * 网页图片保存处理器。
 */
public class WebImageSaver implements PendingResultChecker {
    private BaseActivity activity;
    private WebBridgeController controller;
    /**
     * Image to save, either a URL or a data URI. It is set by saveFromUrl or handleHitTest before
     * any permission flow, and the permission callbacks read it again later.
     */
    private String imageUrl;
    /**
     * True while the system permission request is outstanding; consumePending clears it once and
     * reports it as handled.
     */
    private boolean requestingPermission;
    /**
     * True after the user was sent to the app settings screen; consumePending rechecks the
     * permission when this is set.
     */
    private boolean openedSettings;

    public WebImageSaver(BaseActivity activity, WebBridgeController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    /**
     * The flag is set and the handler registered before asking, so consumePending can see the
     * pending request. On grant, the stored imageUrl is saved; on denial, the permission dialog
     * opens and offers settings when the user chose never to be asked again.
     */
    private void requestStoragePermission() {
        this.requestingPermission = true;
        this.controller.addHandler(this);

        PermissionUtils.requestPermissions(this.activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        saveImage(imageUrl);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissionList, boolean isNeverAskAgain) {
                        showPermissionDialog(isNeverAskAgain);
                    }
                });
    }

    /**
     * The name is split at its last dot; a dot at index 0, as in ".png", or no dot at all means no
     * extension. An existing "(n)" suffix is stripped and n becomes the starting counter, so when
     * "a(3).jpg" exists the next try is "a(4).jpg". Only the bare file name is returned, not the
     * path.
     */
    private String generateUniqueFileName(String path, String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        String name;
        String extension;
        if (dotIndex < 1) {
            name = fileName;
            extension = "";
        } else {
            name = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }

        int total = 0;
        if (name.endsWith(")")) {
            int leftBracket = name.lastIndexOf("(");
            if (leftBracket > 0 && (name.length() - leftBracket) > 1) {
                String number = name.substring(leftBracket + 1, name.length() - 1);
                // an empty or over-long number is kept as part of the name
                if (number.length() > 0 && number.length() < 10 && isNumeric(number)) {
                    total = Integer.valueOf(number);
                    name = name.substring(0, leftBracket);
                }
            }
        }

        // The first candidate is the unchanged fileName, so a free name comes back as given.
        // Example: if "img.jpg" exists and "img(1).jpg" does not, the loop returns "img(1).jpg".
        File file = new File(path + "/" + fileName);

        // 如果存在，继续插入新的编号，直到不存在
        while (file.exists()) {
            total++;
            file = new File(path + "/" + String.format("%s(%s)", name, total) + extension);
        }
        return file.getName();
    }

    /**
     * Returns the DCIM/Camera path under external storage with a trailing slash, creating the
     * folders when absent, so callers can append a file name directly.
     */
    private String getCameraDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard.toString() + "/DCIM/Camera/");
        String targetPath = sdcard.toString() + "/DCIM/Camera/";
        if (!file.exists()) {
            file.mkdirs();
        }
        return targetPath;
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
     */
    private boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void showSaveFailedToast() {
        ToastUtil.getInstance().show("保存图片失败，请稍后重试", Toast.LENGTH_SHORT);
    }

    private void showSaveSuccessToast() {
        ToastUtil.getInstance().show("保存图片成功", Toast.LENGTH_SHORT);
    }

    /**
     * An SD card is checked for first. Any string that neither contains "http" nor starts with
     * "//" falls to the data URI branch.
     */
    private void saveImage(final String imgUrl) {
        boolean isExistingSdCard = DeviceUtils.isSdCardAvailable();
        if (!isExistingSdCard) {
            ToastUtil.getInstance().show("请插入Sdcard，再进行保存", Toast.LENGTH_LONG);
            return;
        }

        // 网络路径
        if (imgUrl.contains("http") || imgUrl.startsWith("//")) {
            // Everything after the last slash and before the query string becomes the name. It is
            // prefixed, then de-duplicated against the camera directory.
            String urlPath = imgUrl.split("\\?")[0];
            final String fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
            String cameraDir = getCameraDir();
            // The unique name is chosen before the image loads, so the existence check is made
            // against the folder as it is at this moment.
            String targetPath = cameraDir + generateUniqueFileName(cameraDir, "xyouxi_" + fileName);
            // The test matches the suffix "gif" without a dot and ignores case, so "a.GIF" takes
            // the byte-copy path.
            if (fileName.toLowerCase().endsWith("gif")) {
                ImageLoader.loadGif(imgUrl, null, new GifLoadListener() {
                    @Override
                    public void onLoadFailed(String imageUri, View view, String failedReason) {
                        showSaveFailedToast();
                    }

                    @Override
                    public void onLoadComplete(String imageUri, View view, byte[] imageData) {
                        // The GIF bytes are copied from the loader's disk cache, not re-encoded.
                        // The media scan and the success toast follow only if the copy produced the file.
                        File cacheFile = ImageLoader.getCacheFile(imgUrl);
                        if (cacheFile != null && cacheFile.exists()
                                && FileUtils.copyFile(cacheFile, new File(targetPath))) {
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + targetPath)));
                            showSaveSuccessToast();
                        } else {
                            showSaveFailedToast();
                        }
                    }
                });
            } else {
                ImageLoader.loadImage(imgUrl, null, new ImageLoadListener() {
                    @Override
                    public void onLoadFailed(String imageUri, View view, String failedReason) {
                        showSaveFailedToast();
                    }

                    @Override
                    public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                        String savedPath;
                        // Only a ".png" name keeps PNG encoding. Every other format is re-encoded
                        // as JPEG, while the file keeps its original extension.
                        if (fileName.toLowerCase().endsWith(".png")) {
                            savedPath = BitmapUtils.saveBitmap(targetPath, loadedImage, Bitmap.CompressFormat.PNG);
                        } else {
                            savedPath = BitmapUtils.saveBitmap(targetPath, loadedImage, Bitmap.CompressFormat.JPEG);
                        }

                        // An empty path from saveBitmap counts as failure, and neither the media
                        // scan nor the success toast runs.
                        if (TextUtils.isEmpty(savedPath)) {
                            showSaveFailedToast();
                            return;
                        }
                        // 通知图库更新
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + targetPath)));
                        showSaveSuccessToast();
                    }
                });
            }
        } else {
            // Example: "data:image/png;base64,AAAA" gives the header "data:image/png;base64" and
            // the payload "AAAA". Fewer than two parts fails, and any text after a second comma is
            // ignored.
            String[] splits = imgUrl.split(",");
            if (splits.length < 2) {
                showSaveFailedToast();
                return;
            }

            String header = splits[0];
            String base64Str = splits[1];

            Bitmap bitmap = BitmapUtils.decodeBase64(base64Str);
            if (bitmap == null) {
                showSaveFailedToast();
                return;
            }

            Bitmap.CompressFormat format = null;
            // The name is a timestamp and is not passed through generateUniqueFileName, unlike the
            // network branch.
            String fileName = "youyizhuan_" + System.currentTimeMillis();
            // Any header containing "png" selects PNG; everything else, GIF included, is saved as
            // a .jpg.
            if (header.contains("png")) {
                format = Bitmap.CompressFormat.PNG;
                fileName += ".png";
            } else {
                format = Bitmap.CompressFormat.JPEG;
                fileName += ".jpg";
            }

            String targetPath = getCameraDir() + fileName;
            if (!TextUtils.isEmpty(BitmapUtils.saveBitmap(targetPath, bitmap, format))) {
                // 通知图库更新
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + targetPath)));
                showSaveSuccessToast();
            } else {
                showSaveFailedToast();
            }
        }
    }

    /**
     * Only the right button ("是") moves on to the permission request; closing or the left button
     * just dismisses.
     */
    private void showSaveDialog() {
        ButtonDialog dialog = new ButtonDialog(activity, 2);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onClose() {
                dialog.cancel();
            }

            @Override
            public void onLeftClick() {
                dialog.cancel();
            }

            @Override
            public void onRightClick() {
                dialog.cancel();
                requestStoragePermission();
            }
        });
        dialog.setTitle("是否保存该图片到您的手机相册？");
        dialog.setMessage("");

        dialog.setFirstButtonText("否");
        dialog.setSecondButtonText("是");
        dialog.show();
    }

    /**
     * When goToSettings is true, the right button sets openedSettings and registers with the
     * controller before leaving the app, so consumePending rechecks the permission on return.
     * Otherwise it asks for the permission again.
     */
    private void showPermissionDialog(boolean goToSettings) {
        final ButtonDialog dialog = new ButtonDialog(activity, 2);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onClose() {
                dialog.cancel();
            }

            @Override
            public void onLeftClick() {
                dialog.cancel();
            }

            @Override
            public void onRightClick() {
                dialog.cancel();
                if (goToSettings) {
                    WebImageSaver.this.openedSettings = true;
                    WebImageSaver.this.controller.addHandler(WebImageSaver.this);
                    PermissionUtils.openAppSettings(AppContext.get());
                } else {
                    requestStoragePermission();
                }
            }
        });

        if (goToSettings) {
            dialog.setTitle("保存图片到您的手机相册,需要您授予手机存储权限，请前往设置开启");
            dialog.setMessage("");

            dialog.setFirstButtonText("取消");
            dialog.setSecondButtonText("前往设置");
        } else {
            dialog.setTitle("保存图片到您的手机相册,需要您授予手机存储权限");
            dialog.setMessage("");

            dialog.setFirstButtonText("取消");
            dialog.setSecondButtonText("授权");
        }
        dialog.show();
    }

    @Override
    public boolean consumePending() {
        if (this.requestingPermission) {
            this.requestingPermission = false;
            return true;
        }
        if (this.openedSettings) {
            // Only the write permission is rechecked, not the read permission that was also
            // requested.
            boolean permissionGranted = PermissionUtils.hasPermission(AppContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionGranted) {
                saveImage(imageUrl);
            }
        }
        if (this.openedSettings) {
            this.openedSettings = false;
            return true;
        }
        return false;
    }

    /**
     * Unlike a long press, this skips the confirm dialog and goes straight to the permission
     * request.
     */
    public void saveFromUrl(String imgUrl) {
        this.imageUrl = imgUrl;
        requestStoragePermission();
    }

    /**
     * Only IMAGE_TYPE hits are taken. Returning true tells the caller the press was handled; every
     * other hit type returns false.
     */
    public boolean handleHitTest(WebView.HitTestResult result) {
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            imageUrl = result.getExtra();
            showSaveDialog();
            return true;
        }
        return false;
    }
}
