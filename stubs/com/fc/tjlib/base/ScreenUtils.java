/*
 * Stand-in for the outside tjlib screen helper (served by no registry). The first commit called
 * it as com.fc.tjlib.base.ScreenUtils and lib.common.util.display.DisplayUtils; this is the one
 * helper. It converts between px and dp with the density of the application's display metrics.
 */
package com.fc.tjlib.base;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    private static float density() {
        return AppContext.get().getResources().getDisplayMetrics().density;
    }

    /** px to dp, rounded. */
    public static int px2dp(float px) {
        return (int) (px / density() + 0.5f);
    }

    /** dp to px, rounded. */
    public static int dp2px(float dp) {
        return (int) (dp * density() + 0.5f);
    }
}
