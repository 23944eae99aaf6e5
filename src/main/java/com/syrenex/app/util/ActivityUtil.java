/*
 * Static helpers that start an activity with animType stored in its intent and choose slide
 * animations for the transition, plus a finish that plays the matching exit slide. Entering
 * animates only the incoming screen and exiting only the outgoing one; the other side gets 0,
 * meaning no animation. Any animType other than 1 or 2 leaves the system transition untouched.
 */
package com.syrenex.app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.xyouxi.cysh.R;

/**
 * Opens and closes screens with the page's animation type: 0 the system default, 1 in from and
 * out to the right, 2 in from and out to the bottom. The type goes to the new screen as the extra
 * "animType", so it closes the way it came.
 */
public class ActivityUtil {

    public static void startActivity(Activity activity, Class<?> cls, int animType, Bundle bundle) {
        activity.startActivity(buildIntent(activity, cls, animType, bundle));
        // The override has to follow the start call directly to apply to this transition.
        overrideEnter(activity, animType);
    }

    public static void startForResult(Activity activity, Class<?> cls, int requestCode, int animType, Bundle bundle) {
        activity.startActivityForResult(buildIntent(activity, cls, animType, bundle), requestCode);
        overrideEnter(activity, animType);
    }

    /**
     * Finishes the activity with the exit animation of animType.
     */
    public static void finishWithAnim(Activity activity, int animType) {
        // finish comes first, so the override after it applies to this closing transition.
        activity.finish();
        if (animType == 1) {
            activity.overridePendingTransition(0, R.anim.activity_slide_out_right);
        } else if (animType == 2) {
            activity.overridePendingTransition(0, R.anim.activity_slide_out_bottom);
        }
    }

    private static Intent buildIntent(Activity activity, Class<?> cls, int animType, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            // Caller extras are copied first, so an "animType" key in the bundle is overwritten by
            // the argument.
            intent.putExtras(bundle);
        }
        intent.putExtra("animType", animType);
        return intent;
    }

    private static void overrideEnter(Activity activity, int animType) {
        if (animType == 1) {
            activity.overridePendingTransition(R.anim.activity_slide_in_right, 0);
        } else if (animType == 2) {
            activity.overridePendingTransition(R.anim.activity_slide_in_bottom, 0);
        }
    }
}
