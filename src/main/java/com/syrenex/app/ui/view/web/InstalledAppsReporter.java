/*
 * Collects the package names and Base64-encoded labels of installed non-system apps and delivers
 * them to the H5 page only when the list has changed. Each report runs on its own new thread. It
 * hashes the map's string form with MD5 and compares the hash with the one stored in SpUtil under
 * appKey + "app_md5s". On force, with no stored hash, or on a mismatch, it encodes the map as JSON
 * through DataEncoder and posts it to the callback on the UI thread. It then stores the new hash.
 */
package com.syrenex.app.ui.view.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.fc.tjlib.base.AppContext;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.ui.base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import lib.core.common.codec.text.DataEncoder;
import lib.core.common.tools.Md5Utils;
import sdk.core.base.util.SpUtil;

import org.json.JSONObject;

/**
 * 采集用户已安装应用标签并通过 BridgeCallback 上报给 H5。
 *
 * <p>工作流程：
 * <ol>
 *   <li>在后台线程遍历已安装应用，收集非系统应用的包名和应用标签（Base64 编码）</li>
 *   <li>计算应用列表的 MD5，与本地缓存的上次 MD5 比对</li>
 *   <li>如果变化（或 force=true），则序列化为 JSON 编码后通过 BridgeCallback 回传前端</li>
 *   <li>更新本地缓存的 MD5</li>
 * </ol>
 */
public class InstalledAppsReporter {

    /**
     * May be null. Then nothing is sent, but the hash is still saved.
     */
    private BaseActivity activity;
    private BridgeCallback callback;

    public InstalledAppsReporter(BaseActivity activity, BridgeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 遍历所有已安装应用，收集非系统应用的包名和应用标签。
     *
     * @param context 用于获取 PackageManager 的 Context
     * @return Map<包名, Base64编码的应用标签>
     */
    private HashMap<String, String> collectUserAppLabels(Context context) {
        HashMap<String, String> appsMap = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        // Flags 0 asks only for basic PackageInfo, which is enough for applicationInfo.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);
            // 跳过无启动入口的系统应用
            if (pm.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName) == null
                    && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // Together with the FLAG_SYSTEM test below, every system app is dropped whether or
                // not it has a launch intent. The map therefore holds exactly the non-system
                // packages, including ones with no launcher entry.
                continue;
            }
            // 仅收集非系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Labels are trimmed. A blank label is stored as an empty string rather than being
                // skipped.
                String appName = packageInfo.applicationInfo.loadLabel(pm).toString().trim();
                String encodedAppName = "";
                if (!TextUtils.isEmpty(appName)) {
                    try {
                        // getBytes uses the platform default charset, and NO_WRAP keeps the result
                        // on one line. For example, "Ab" → "QWI=". Base64 output is ASCII, so
                        // reading it as UTF-8 loses nothing.
                        byte[] bytes = Base64.encode(appName.getBytes(), Base64.NO_WRAP);
                        encodedAppName = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The map is keyed by package name, so each package appears once.
                appsMap.put(packageInfo.applicationInfo.packageName, encodedAppName);
            }
        }
        return appsMap;
    }

    /**
     * 上报已安装应用列表到 H5。
     *
     * @param force  是否强制上报（忽略 MD5 缓存比对）
     * @param appKey 缓存 Key 前缀
     */
    public void reportAppsIfChanged(boolean force, String appKey) {
        // Every call starts a separate raw thread, so the PackageManager scan never runs on the
        // caller's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // 1. 在子线程中扫描已安装应用（PackageManager 操作，不阻塞主线程）
                HashMap<String, String> appList = collectUserAppLabels(AppContext.get());
                // 2. 计算本次应用列表的 MD5，用于和本地缓存比对
                String newMd5 = Md5Utils.md5(appList.toString());
                // 3. 取出上次上报时缓存的 MD5
                String oldMd5 = SpUtil.getInstance().getString(appKey + "app_md5s", "");
                // 4. 仅在 MD5 变化、强制上报或无缓存（oldMd5 为空）时才回传 H5
                if (force || TextUtils.isEmpty(oldMd5) || !newMd5.equals(oldMd5)) {
                    // When the activity is missing or finishing, the data is not sent, yet the
                    // hash below is still updated. A later non-forced call with the same list
                    // therefore sends nothing.
                    if (activity != null && !activity.isFinishing()) {
                        String dataStr = new JSONObject(appList).toString();
                        // The JSON is encoded on the worker thread; only the finished string
                        // crosses to the UI thread.
                        String encodedData = DataEncoder.encode(dataStr);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 通过 BridgeCallback 将应用列表回传给 H5
                                callback.onResponse(encodedData);
                            }
                        });
                    }
                    // 5. 更新本地缓存的 MD5
                    SpUtil.getInstance().putString(appKey + "app_md5s", newMd5);
                }
            }
        }.start();
    }
}
