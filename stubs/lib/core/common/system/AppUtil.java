/*
 * Stand-in for the outside app helper library (served by no registry). The first commit asked
 * whether a package is installed under two names (lib.core.common.tools.PackageChecker and
 * lib.core.common.system.AppUtil); this is the one class. It works through the PackageManager of
 * the application context held by AppContext.
 */
package lib.core.common.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fc.tjlib.base.AppContext;

public final class AppUtil {

    private AppUtil() {
    }

    /**
     * Whether the package manager knows the package.
     */
    public static boolean isInstalled(String packageName) {
        try {
            AppContext.get().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launcher activity; nothing happens when it has none.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks the system to uninstall the package (ACTION_DELETE).
     */
    public static void uninstall(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
