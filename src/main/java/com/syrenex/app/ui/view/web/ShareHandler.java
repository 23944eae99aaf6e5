package com.syrenex.app.ui.view.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fc.tjlib.base.AppContext;
import com.syrenex.app.data.model.WebShareData;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;

import java.io.File;

import lib.core.common.cache.AppCache;
import lib.common.core.image.ImageLoader;
import lib.common.core.image.listener.ImageLoadListener;
import lib.core.common.log.Logger;
import lib.core.common.tools.Md5Utils;
import lib.core.common.system.AppUtil;
import lib.core.common.utils.BitmapUtils;
import base.common.core.json.JsonUtil;

import org.json.JSONObject;

/**
 * 分享处理器
 * <p>
 * 根据 H5 传入的分享类型检查目标应用是否已安装，必要时先下载网络图片或解码 base64 图片到本地，
 * 再通过显式 Intent 跳转到 QQ、QQ空间或微信进行分享。
 * <p>
 * 跳转后由 {@link #consumePending()} 消费 pending 标志，
 * 由 {@link #checkShareResult()} 根据离开应用的时长上报分享结果。
 */
public class ShareHandler implements PendingResultChecker {
    private Activity activity;
    private WebShareData shareData;
    /** 是否启动了外部分享 Intent */
    private boolean shareLaunched;
    /** 启动分享 Intent 的时间戳（ms），用于结果确认时判断是否真的离开了应用 */
    private long lastShareTime;
    /** 判定分享成功所需的最短离开时长（秒），未设置时按 3 秒处理 */
    private int shareTimeoutSeconds;
    /** 回传分享结果给 H5 的 Bridge 回调 */
    private BridgeCallback callback;

    /**
     * 构造分享处理器
     *
     * @param activity BaseActivity 实例，用于启动 Activity
     */
    public ShareHandler(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * 启动分享流程
     * <p>
     * 解析 H5 传入的 JSON（包含分享内容、目标平台类型、图片信息等）。
     * 检查目标平台应用是否已安装，然后：
     * <ul>
     *   <li>{@link #hasLocalImage()} 为 true → loadShareImage 处理图片后再 dispatchShare 分发</li>
     *   <li>否则 → 对 QQ/QZone 直接调用 handleQqShare / handleQzoneShare</li>
     * </ul>
     *
     * @param jsonObject JS Bridge 传入的 JSONObject（与 WebShareData 结构对应）
     * @param callback   分享结果回调
     */
    public void startShare(JSONObject jsonObject, BridgeCallback callback) {
        // 每次入口重置标志，防止上次的结果残留影响本次
        this.shareLaunched = false;
        this.callback = callback;
        try {
            // Any exception from parsing onward is caught and printed, and H5 gets -1.
            shareData = JsonUtil.fromJson(jsonObject, WebShareData.class);

            int type = shareData.type;
            // Types 1 to 4 are answered with -2 here and go no further. Only types 5, 6, 10 and 11
            // reach the install check and the image handling.
            if (type == 1/* qq*/ || type == 2/* qzone*/
                    || type == 3/* wechat friend*/ || type == 4/* wechat timeline*/) {
                reportResult(-2);
                return;
            }
            if (!isTargetAppInstalled()) {
                return;
            }
            // For every type that gets this far, hasLocalImage returns true, so loadShareImage
            // always runs.
            if (hasLocalImage()) {
                loadShareImage(shareData.image_url);
            } else {
                if (shareData.type == 1/* qq*/) {
                    handleQqShare(false);
                } else if (shareData.type == 2/* qzone*/) {
                    handleQzoneShare(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportResult(-1);
        }
    }


    private void handleQqShare(boolean hasLocalImage) {
    }


    private void handleQzoneShare(boolean hasLocalImage) {
    }

    /**
     * 判断是否需要先处理分享图片
     * <p>
     * QQ(1)/Qzone(2) 仅当图片 URL 非空且不以 http 开头时返回 true；
     * 其他类型始终返回 true。
     *
     * @return true 表示先经 loadShareImage 处理图片
     */
    private boolean hasLocalImage() {
        if (null != shareData) {
            if (shareData.type == 1/* qq*/ || shareData.type == 2/* qzone*/) {
                if (TextUtils.isEmpty(shareData.image_url)) {
                    return false;
                } else {
                    // The "http" prefix also matches "https" URLs.
                    if (shareData.image_url.startsWith("http")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成分享图片的本地缓存路径
     * <p>
     * 文件名为分享类型前缀 + md5(imageData)，扩展名按是否包含 "png" 决定，
     * 相同图片数据得到相同文件名。
     */
    private String buildShareFilePath(String imageData) {
        String namePrefix;
        // The same imageData always gives the same file name, so sharing the same image again
        // overwrites the earlier file. An unknown type gets an empty prefix, for example just
        // ".png".
        switch (shareData.type) {
            case 1:/* qq*/
            case 5:
                namePrefix = "share_qq_" + Md5Utils.md5(imageData);
                break;
            case 2:/* qzone*/
            case 6:
                namePrefix = "share_qzone_" + Md5Utils.md5(imageData);
                break;
            case 10:
                namePrefix = "share_friend_" + Md5Utils.md5(imageData);
                break;
            case 11:
                namePrefix = "share_timeline_" + Md5Utils.md5(imageData);
                break;
            default:
                namePrefix = "";
                break;
        }
        // "png" may appear anywhere in the string. Both ".../a.png?x=1" and
        // "data:image/png;base64,..." give .png; anything else gives .jpg. The check is
        // case-sensitive, so "PNG" gives .jpg.
        String fileName = namePrefix + (imageData.contains("png") ? ".png" : ".jpg");
        Logger.print("tag", "fileName==" + fileName);
        return AppCache.dir() + "/" + fileName;
    }

    /**
     * 下载或解码分享图片到本地文件。
     * <p>
     * 根据 {@code imageData} 的格式走不同分支：
     * <ul>
     *   <li><b>http 开头（网络图片）：</b>使用 ImageLoader 异步加载 → 按格式保存到本地缓存 →
     *       通过 {@link #dispatchShare(String)} 分发到对应平台分享。</li>
     *   <li><b>非 http 开头（base64 data URI）：</b>同步解码 base64 → 保存到本地缓存 → 分发。</li>
     * </ul>
     * 任一步失败都通过 {@link #reportFailure(int)} 通知 H5。
     *
     * @param imageData 图片数据：http 开头为网络 URL，非 http 开头为 "mime;base64,数据" 格式
     */
    private void loadShareImage(final String imageData) {
        // Network images load asynchronously, and the share continues inside the listener. Data
        // URIs are decoded synchronously on the caller's thread.
        if (imageData.startsWith("http")) {
            final String filePath = buildShareFilePath(imageData);
            // 使用 ImageLoader 异步加载图片，完成后在回调中保存到本地并分发分享
            ImageLoader.loadImage(imageData, null, new ImageLoadListener() {
                @Override
                public void onLoadFailed(String key, View view, String extraInfo) {
                    // 图片加载失败，通知 H5 分享失败
                    reportFailure(2);
                }

                @Override
                public void onLoadComplete(String key, View view, Bitmap loadedImage) {
                    // 根据原始 URL 判断是 PNG 还是 JPEG
                    Bitmap.CompressFormat format = getCompressFormat(imageData);
                    String path = BitmapUtils.saveBitmap(filePath, loadedImage, format);
                    if (TextUtils.isEmpty(path)) {
                        // 本地缓存失败
                        reportFailure(2);
                        return;
                    }
                    dispatchShare(path);
                }
            });
        } else {
            // base64 data URI 格式："[mime];base64,[base64数据]"，同步解码 + 计算格式
            String[] imageDatas = imageData.split(",");
            // Splitting on "," turns "data:image/png;base64,AAAA" into ["data:image/png;base64",
            // "AAAA"]. Only index 1 is decoded, so text after a second comma is ignored. A string
            // with no comma fails.
            if (imageDatas.length >= 2) {
                Bitmap bitmap = BitmapUtils.decodeBase64(imageDatas[1]);
                if (bitmap == null) {
                    reportFailure(2);
                    return;
                }
                // The format comes from the header part only, while the file name is built from
                // the whole string.
                Bitmap.CompressFormat format = getCompressFormat(imageDatas[0]);
                String path = BitmapUtils.saveBitmap(buildShareFilePath(imageData), bitmap, format);
                if (TextUtils.isEmpty(path)) {
                    reportFailure(2);
                    return;
                }
                dispatchShare(path);
            } else {
                reportFailure(2);
            }
        }
    }

    /**
     * 图片加载/保存失败时，回调 H5 通知分享操作失败。
     */
    private void reportFailure(int result) {
        reportResult(-1);
    }

    /**
     * 根据分享类型分发分享方法。
     * <p>
     * 由 {@link #loadShareImage(String)} 在图片保存到本地后调用，
     * localImagePath 为已缓存的本地文件路径。
     *
     * @param localImagePath 图片下载/解码后的本地文件路径
     */
    private void dispatchShare(final String localImagePath) {
        // Types 1 and 2 replace image_url with the local path before calling their handler. A type
        // not listed here does nothing and sends no result.
        switch (shareData.type) {
            case 1:/* qq*/
                shareData.image_url = localImagePath;
                handleQqShare(true);
                break;
            case 2:/* qzone*/
                shareData.image_url = localImagePath;
                handleQzoneShare(true);
                break;
            case 10:/* wechat friend*/
                shareImageToWechat(localImagePath);
                break;
            case 11:/* wechat timeline*/
                shareToWechatMoments(localImagePath, shareData.content);
                break;
            case 5:/* sys qq*/
                shareToQq(localImagePath);
                break;
            case 6:/* sys qzone*/
                shareToQzone(localImagePath, shareData.content);
                break;
        }
    }

    /**
     * 根据目标分享应用的包名判断是否已安装。
     * <p>
     * 目标包名映射：
     * <ul>
     *   <li>type 1/2/5 → com.tencent.mobileqq（QQ）</li>
     *   <li>type 6     → com.qzone（空间）</li>
     *   <li>type 3/4/10/11 → com.tencent.mm（微信）</li>
     * </ul>
     * 未安装时回调 0 并返回 false；type 未知则回调 -2 并返回 false。
     *
     * @return 目标应用已安装返回 true，否则 false
     */
    private boolean isTargetAppInstalled() {
        if (shareData.type == 1/* qq*/ || shareData.type == 2/* qzone*/
                || shareData.type == 5/* sys qq*/) {
            if (!AppUtil.isInstalled("com.tencent.mobileqq")) {
                reportResult(0);
                return false;
            }
        } else if (shareData.type == 6/* sys qzone*/) {
            if (!AppUtil.isInstalled("com.qzone")) {
                reportResult(0);
                return false;
            }
        } else if (shareData.type == 3/* wechat friend*/ || shareData.type == 4/* wechat timeline*/
                || shareData.type == 10/* wechat friend*/ || shareData.type == 11/* wechat timeline*/) {
            if (!AppUtil.isInstalled("com.tencent.mm")) {
                reportResult(0);
                return false;
            }
        } else {
            reportResult(-2);
            return false;
        }
        return true;
    }

    /**
     * 根据源数据判断 Bitmap 应压缩为 PNG 还是 JPEG。
     * <p>
     * 包含 "png" → PNG（无损，支持透明通道）；否则 JPEG。
     */
    private Bitmap.CompressFormat getCompressFormat(String imageUrl) {
        // Case-sensitive: a source containing only "PNG" is saved as JPEG.
        return imageUrl.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    private Uri getFileUri(File file) {
        // The authority is the package name plus ".fileprovider". It must match a FileProvider
        // declared with that authority, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(AppContext.get().getApplicationContext(), AppContext.get().getPackageName() + ".fileprovider", file);
    }

    /**
     * 统一上报分享结果给 H5。
     * <p>
     * 回调值约定：1=成功，0=未安装目标应用，-1=失败，-2=不支持的类型。
     */
    private void reportResult(int result) {
        // With no callback nothing is sent. The result goes out as a bare number string, for
        // example "-1".
        if (callback != null) {
            Logger.d("tag", "shareResultBack result:" + result);
            // 通过 Bridge 回传分享结果给 H5
            callback.onResponse(result + "");
        }
    }


    /**
     * 通过显式 Intent 跳转微信分享本地图片。
     * <p>
     * 使用 ComponentName 指定微信 ShareImgUI，Android 7.0+ 通过 FileProvider
     * 将本地图片转换为 Uri 并授予临时读取权限（FLAG_GRANT_READ_URI_PERMISSION），
     * 然后 startActivity 跳转。
     *
     * @param imagePath 本地图片文件路径
     */
    private void shareImageToWechat(String imagePath) {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            reportResult(-1);
            return;
        }
        // 标记已启动外部分享
        shareLaunched = true;
        Intent shareIntent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = getFileUri(imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // lastShareTime is set only after startActivity returns, so checkShareResult measures from
        // the actual launch.
        activity.startActivity(shareIntent);
        // 记录分享时间，用于结果确认时判断是否真的跳转到了外部应用
        lastShareTime = System.currentTimeMillis();
    }

    /**
     * 通过显式 Intent 分享到 QZone（QQ空间）。
     * <p>
     * 根据 imagePath/description 的非空情况分 4 种子情况处理：
     * <ol>
     *   <li>无图片 + 无描述 → 回调失败(-1)；图片文件不存在且无描述 → 回调 0</li>
     *   <li>有图片 + 无描述 → 纯图片分享</li>
     *   <li>有图片 + 有描述 → 图文分享</li>
     *   <li>无图片 + 有描述 → 纯文字分享</li>
     * </ol>
     * 使用 ComponentName 指定 QZonePublishMoodActivity。
     *
     * @param imagePath   本地图片路径（可为空）
     * @param description 分享文字描述（可为空）
     */
    private void shareToQzone(String imagePath, String description) {
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(description)) {
            reportResult(-1);
            return;
        }
        // 标记已启动外部分享
        shareLaunched = true;
        Intent shareIntent = new Intent();
        File imageFile = new File(imagePath);
        Uri imageUri = null;
        int num;// 1文字 2单图片 3图文
        // An empty imagePath yields a File that does not exist, so a share with text but no image
        // takes the text-only route. With no file and no text the reply here is 0, whereas
        // shareToWechatMoments replies -1.
        if (!imageFile.exists()) {
            if (TextUtils.isEmpty(description)) {
                reportResult(0);
                return;
            } else {
                num = 1;
            }
        } else {
            if (TextUtils.isEmpty(description)) {
                num = 2;
            } else {
                num = 3;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = getFileUri(imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
        }
        ComponentName cn = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
        shareIntent.setComponent(cn);
        shareIntent.setAction(Intent.ACTION_SEND);
        switch (num) {
            case 1:// 文字
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                break;
            case 2:// 仅图片
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
            case 3:
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
        }
        activity.startActivity(shareIntent);
        // 记录分享时间，用于结果确认时判断是否真的跳转到了外部应用
        lastShareTime = System.currentTimeMillis();
    }

    /**
     * 通过显式 Intent 将本地图片直接分享到 QQ。
     * <p>
     * 指定 QQ 的 JumpActivity 组件。先复制图片到同目录（加随机后缀）再生成 Uri，
     * 启动前设置 FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP。
     *
     * @param imagePath 本地图片文件路径
     */
    private void shareToQq(String imagePath) {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            reportResult(-1);
            return;
        }
        // 复制图片到同目录（加随机后缀），复制失败时沿用原文件
        String newFileName = FileUtils.getBaseName(imageFile) + "_" + ((int) (Math.random() * 10000)) + "." + FileUtils.getExtension(imageFile);
        // Example: "share_qq_<md5>.png" becomes "share_qq_<md5>_4821.png"; the suffix lies in
        // 0..9999. The copy is left in the cache directory.
        String newImagePath = imageFile.getParent() + "/" + newFileName;
        boolean copied = FileUtils.copyFile(imagePath, newImagePath);
        if (copied) {
            Logger.d("tag", "share sys qq copy success:" + newImagePath);
            imageFile = new File(newImagePath);
        } else {
            Logger.d("tag", "share sys qq copy fail");
        }
        shareLaunched = true;
        Intent shareIntent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = getFileUri(imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(shareIntent);
        // 记录分享时间，用于结果确认时判断是否真的跳转到了外部应用
        lastShareTime = System.currentTimeMillis();
    }

    /**
     * 通过显式 Intent 分享到微信朋友圈。
     * <p>
     * 与 {@link #shareImageToWechat} 的区别：本方法使用 ShareToTimeLineUI 组件，
     * 并支持附带文字描述（"Kdescription"）。
     * 图文/纯图片/纯文字的分支与 {@link #shareToQzone} 结构类似。
     *
     * @param imagePath   本地图片路径（可为空）
     * @param description 分享文字描述（可为空）
     */
    private void shareToWechatMoments(String imagePath, String description) {
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(description)) {
            reportResult(-1);
            return;
        }
        // 标记已启动外部分享
        shareLaunched = true;
        Intent shareIntent = new Intent();
        File imageFile = new File(imagePath);
        Uri imageUri;
        int num;// 1纯文字 2纯图片 3图文
        // With no file and no description the reply is -1. With a description only, the text goes
        // out under "Kdescription".
        if (!imageFile.exists()) {
            if (TextUtils.isEmpty(description)) {
                reportResult(-1);
                return;
            } else {
                imageUri = null;
                num = 1;
            }
        } else {
            if (TextUtils.isEmpty(description)) {
                num = 2;
            } else {
                num = 3;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = getFileUri(imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
        }
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        switch (num) {
            case 1:
                shareIntent.putExtra("Kdescription", description);
                break;
            case 2:
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
            case 3:
                shareIntent.putExtra("Kdescription", description);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
        }
        activity.startActivity(shareIntent);
        // 记录分享时间，用于结果确认时判断是否真的跳转到了外部应用
        lastShareTime = System.currentTimeMillis();
    }

    @Override
    public boolean consumePending() {
        // Returns true once after any launch; the flag is cleared on the first call.
        if (shareLaunched) {
            shareLaunched = false;
            return true;
        }
        return false;
    }

    /**
     * 回到页面后检测是否应该上报分享成功。
     * <p>
     * 只有当启动分享 Intent 的时间距当前已超过 shareTimeoutSeconds 时，才认为真的离开了应用并上报成功，
     * 否则上报 -1。
     */
    public void checkShareResult() {
        // A value of 0 means no share is waiting. The timestamp is reset after each check, so each
        // share is reported once.
        if (lastShareTime > 0) {
            // With the 3 s default and a launch at t=1000 ms: a check at 4500 gives 3500 > 3000,
            // reported as 1. A check at 3800 gives 2800, reported as -1. Exactly 3000 also gives
            // -1, because the comparison is strict.
            if (shareTimeoutSeconds <= 0) {
                // 默认最短离开时长
                shareTimeoutSeconds = 3;
            }
            // 检查上次启动分享 Intent 到现在经过的时间（ms），
            // 大于最短离开时长认为分享成功，否则认为分享未完成
            if (System.currentTimeMillis() - lastShareTime > shareTimeoutSeconds * 1000) {
                reportResult(1);
            } else {
                Logger.d("tag", "分享时间不足");
                reportResult(-1);
            }
            // 每次检测后重置时间戳，避免重复上报
            lastShareTime = 0;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 暂无处理
    }
}
