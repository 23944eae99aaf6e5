/*
 * Stand-in for the outside screen-size helper (served by no registry). The first commit called
 * it as app.core.base.util.ScreenUtil.getScreenSize and sdk.core.base.util.DeviceUtil
 * .getScreenSize; this is the one helper.
 */
package app.core.base.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * The full size of the activity's display in pixels, system bars included: {width, height}.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
