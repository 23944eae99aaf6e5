/*
 * Keeps a process-wide list of live activities so that all of them can be finished in one call.
 */
package com.syrenex.app.ui.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities that are not singletons (BaseActivity registers them on create and
 * unregisters them on destroy), so they can be closed together.
 */
public class ActivityStack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered activity.
     */
    public static void finishAll() {
        // The loop runs over a copy, so the iteration does not depend on any register or
        // unregister calls that the finish calls lead to.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // The list is emptied at once, without waiting for each activity's onDestroy. A later
        // unregister of an activity already removed changes nothing.
        activities.clear();
    }
}
