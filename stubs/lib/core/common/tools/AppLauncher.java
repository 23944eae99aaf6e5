/*
 * Stand-in for the outside app launcher library (served by no registry): opens a URL in the app
 * that handles it, and tells whether the app may draw over other apps.
 */
package lib.core.common.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class AppLauncher {

    private AppLauncher() {
    }

    /**
     * Starts the activity that handles the URL.
     *
     * @return 1 when an activity was started, 0 when none handles the URL
     */
    public static int launch(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return 0;
        }
        try {
            context.startActivity(intent);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Whether the overlay permission (draw over other apps) is granted.
     */
    public static boolean isSupported(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
