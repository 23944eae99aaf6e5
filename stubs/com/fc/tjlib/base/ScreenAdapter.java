/*
 * Stand-in for the outside tjlib screen adapter (served by no registry). The first commit called
 * it as com.fc.tjlib.base.ScreenAdapter.adaptWidth and DensityAdapter.adapt; this is the one
 * adapter. It scales the density of the given resources so the screen width equals the design
 * width in dp.
 */
package com.fc.tjlib.base;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenAdapter {

    private ScreenAdapter() {
    }

    /**
     * Sets the display metrics of resources so that widthPixels spans designWidth dp, and returns
     * the same resources. Fonts keep the user's font scale.
     */
    public static Resources adaptWidth(Resources resources, int designWidth) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.widthPixels / (float) designWidth;
        metrics.density = density;
        metrics.scaledDensity = density * resources.getConfiguration().fontScale;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        return resources;
    }
}
