/*
 * Launches the system camera to take a photo or record a video, writes the output straight into a
 * file under the app's external files directory, and returns that file's path through a
 * CaptureCallback. openCamera or openVideoCapture creates the target file, stores its Uri in
 * outputUri and starts the capture activity. The host activity must forward its onActivityResult
 * here, and that method reads the same outputUri, so only one capture can be outstanding at a
 * time. From API 24 the Uri comes from a FileProvider whose authority is the package name plus
 * ".fileprovider", and resolvePath recognizes that authority to map the Uri back to a path.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class CameraLauncher {

    private Activity activity;
    /**
     * Uri of the file the pending capture writes into. Each open call overwrites it, and
     * onActivityResult reads it, so opening a second capture before the first result arrives
     * replaces the first target.
     */
    private Uri outputUri;
    private CaptureCallback callback;

    public CameraLauncher(Activity activity, CaptureCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public interface CaptureCallback {
        void onSuccess(String path);
        void onCancel();
        void onError(String message);
    }

    /**
     * The two request codes only let onActivityResult recognize these captures. Both are handled
     * the same way, because the result is read from outputUri and not from the returned Intent.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1346;
    private static final int REQUEST_CODE_CAPTURE_VIDEO = 1347;
    /**
     * Must match the authority built in toUri, otherwise resolvePath would not recognize this
     * class's own Uris and would return the raw Uri path.
     */
    private String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    private static Uri toUri(Context context, File file) {
        Uri outputUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            outputUri = Uri.fromFile(file);
        }
        return outputUri;
    }

    private File createImageFile(Context context) {
        // The file goes in a temp subfolder that is created on demand. Its name is pic_ followed
        // by the current millisecond count, so successive captures get distinct names.
        String storageDirPath = context.getExternalFilesDir("XSWFile").getAbsolutePath() + File.separator + "temp";
        File storageDir = new File(storageDirPath);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir, "pic_" + System.currentTimeMillis() + ".jpg");
    }

    private File createVideoFile(Context context) {
        String storageDirPath = context.getExternalFilesDir("XSWFile").getAbsolutePath() + File.separator + "temp";
        File storageDir = new File(storageDirPath);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir, "video_" + System.currentTimeMillis() + ".mp4");
    }

    private String resolvePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        if (TextUtils.equals(uri.getAuthority(), getAuthority(context))) {
            // Strip the provider's path prefix to get back a file path
            return new File(uri.getPath().replace("root_path/", "")).getAbsolutePath();
        } else {
            return uri.getPath();
        }
    }

    private void deliverPath(String path) {
        // A null or empty path is reported through onError, so onSuccess only ever receives a
        // non-empty path.
        if (TextUtils.isEmpty(path)) {
            callback.onError("获取图片路径失败");
            return;
        }
        callback.onSuccess(path);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every result here. Any result
        // other than RESULT_OK, including the user backing out, is reported as a cancel.
        if (requestCode == REQUEST_CODE_CAPTURE_IMAGE || requestCode == REQUEST_CODE_CAPTURE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                String path = resolvePath(activity, outputUri);
                deliverPath(path);
            } else {
                callback.onCancel();
            }
        }
    }

    public void openCamera() {
        outputUri = toUri(activity.getApplicationContext(), createImageFile(activity.getApplicationContext()));
        Intent cameraIntent = new Intent();
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The intent is resolved before it is started, so a device with no camera app gets onError
        // instead of an ActivityNotFoundException.
        List<ResolveInfo> cameraActivities = activity.getPackageManager().queryIntentActivities(cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (!cameraActivities.isEmpty()) {
            activity.startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE_IMAGE);
        } else {
            callback.onError("很抱歉，无法打开相机");
        }
    }

    public void openVideoCapture(int durationLimit, int quality) {
        outputUri = toUri(activity.getApplicationContext(), createVideoFile(activity.getApplicationContext()));
        Intent cameraIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Quality is clamped to the two values EXTRA_VIDEO_QUALITY accepts, and any other input,
        // e.g. 5, becomes 1.
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality == 0 || quality == 1 ? quality : 1);//0-低画质size小
        // A limit of zero or below adds no duration extra, which leaves the camera app's own
        // default.
        if (durationLimit > 0) {
            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
        }
        List<ResolveInfo> cameraActivities = activity.getPackageManager().queryIntentActivities(cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (!cameraActivities.isEmpty()) {
            activity.startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE_VIDEO);
        } else {
            callback.onError("很抱歉，无法打开相机");
        }
    }
}
