/*
 * Tracks and clears three groups of cached files: APK storage, the app's internal and external
 * cache directories, and "other" data (AppCache.dir() plus the external "qiqiVideo" files
 * directory). Both public operations run their file work on a ThreadPool executor. They then post
 * the reply to the main-thread handler, so the BridgeCallback is always invoked on the main
 * thread. One lazily created instance is shared through a holder class.
 */
package com.syrenex.app.ui.view.web;

import com.fc.tjlib.apploader.ApkStorage;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.fc.tjlib.base.AppContext;
import com.syrenex.app.ui.picker.imagepicker.util.FileUtils;
import com.syrenex.app.ui.picker.imagepicker.util.MainThread;
import com.syrenex.app.util.ThreadPool;

import lib.core.common.cache.AppCache;

import org.json.JSONObject;

/**
 * 缓存管理器
 * <p>
 * 负责 APK 缓存、游戏缓存、其他缓存的大小统计与清理。单例模式。
 */
public class CacheManager {

    /**
     * 清理缓存
     *
     * @param json     清理选项（clearApk / clearGame / clearOther）
     * @param callback 回传清理结果
     */
    public void clearCache(final JSONObject json, final BridgeCallback callback) {
        // Deleting and scanning directory trees can be slow, so the work runs on a pool thread and
        // only the reply hops back to the main thread.
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Only the exact value 1 selects a group, and a missing key defaults to 0. So
                // {"clearGame":1} clears only the two cache directories, and {} clears nothing but
                // still replies {"result":1}.
                int clearApk = json.optInt("clearApk", 0);
                int clearGame = json.optInt("clearGame", 0);
                int clearOther = json.optInt("clearOther", 0);
                if (clearApk == 1) {
                    // Task records are cleared before the APK directory is deleted. The directory
                    // is passed to deleteRecursive, while the cache directories below go through
                    // clearContents.
                    TaskManager.getInstance().clearApkTasks();
                    FileUtils.deleteRecursive(ApkStorage.dir());
                }
                if (clearGame == 1) {
                    FileUtils.clearContents(AppContext.get().getCacheDir());
                    FileUtils.clearContents(AppContext.get().getExternalCacheDir());
                }
                if (clearOther == 1) {
                    FileUtils.deleteRecursive(AppCache.dir());
                    FileUtils.clearContents(AppContext.get().getExternalFilesDir("qiqiVideo"));
                }
                // The reply is fixed at result 1; it does not reflect whether any deletion
                // succeeded.
                MainThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse("{\"result\":1}");
                    }
                });
            }
        });
    }

    /**
     * 获取缓存大小（异步，在子线程中扫描所有缓存目录并计算总大小）
     *
     * @param callback 查询结果回调
     */
    public void getCacheSizes(final BridgeCallback callback) {
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The three scans run one after another on the pool thread. They are final so the
                // main-thread Runnable can capture them.
                final long apkSize = getApkCacheSize();
                final long gameSize = getGameCacheSize();
                final long otherSize = getOtherCacheSize();

                MainThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("apkSize", apkSize);
                            object.put("gameSize", gameSize);
                            object.put("otherSize", otherSize);
                            object.put("versionName", AppConfig.getVersionName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With a null callback, the sizes are computed but nothing is delivered.
                        if (null != callback) {
                            callback.onResponse(object.toString());
                        }
                    }
                });
            }
        });
    }

    private CacheManager() {
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static class CacheManagerHolder {
        private static final CacheManager instance = new CacheManager();
    }

    public static CacheManager getInstance() {
        return CacheManagerHolder.instance;
    }

    /**
     * 游戏缓存大小（KB）：内部存储 cacheDir + 外部存储 cacheDir
     */
    private long getGameCacheSize() {
        // The byte counts are summed before the integer division by 1024, so the fractions
        // combine. For example, 1500 + 600 bytes = 2100 → 2 KB.
        return (FileUtils.treeSize(AppContext.get().getCacheDir())
                + FileUtils.treeSize(AppContext.get().getExternalCacheDir())) / 1024L;
    }

    /**
     * 其他缓存大小（KB）：AppCache.dir() + 外部存储 "qiqiVideo" 目录
     */
    private long getOtherCacheSize() {
        // AppCache.dir() is measured with folderSize, and the video directory with treeSize.
        return (FileUtils.folderSize(AppCache.dir())
                + FileUtils.treeSize(AppContext.get().getExternalFilesDir("qiqiVideo"))) / 1024L;
    }

    /**
     * APK 缓存大小（KB）：ApkStorage.dir() 目录
     */
    private long getApkCacheSize() {
        // Integer division truncates, so anything under 1024 bytes reports 0 KB.
        return FileUtils.folderSize(ApkStorage.dir()) / 1024L;
    }
}
