/*
 * Stand-in for the outside app-info helper (served by no registry). The first commit called it as
 * base.common.core.app.AppInfoUtils and lib.common.base.app.AppInfoUtil (with its AppInfo type);
 * this is the one helper. It reads an installed package from the package manager.
 */
package base.common.core.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fc.tjlib.base.AppContext;

public final class AppInfoUtils {

    /** What the package manager tells of one installed package. */
    public static class AppInfo {
        public String appName;
        public String versionName;
        public int versionCode;
        public int targetSdk;
        public int minSdk;
        /** Path of the package's APK. */
        public String sourceDir;
    }

    private AppInfoUtils() {
    }

    /**
     * The info of the installed package, or null when it is not installed.
     */
    public static AppInfo getAppInfo(String packageName) {
        PackageManager pm = AppContext.get().getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        ApplicationInfo ai = pi.applicationInfo;
        AppInfo info = new AppInfo();
        info.appName = ai.loadLabel(pm).toString();
        info.versionName = pi.versionName;
        info.versionCode = pi.versionCode;
        info.targetSdk = ai.targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            info.minSdk = ai.minSdkVersion;
        }
        info.sourceDir = ai.sourceDir;
        return info;
    }
}
