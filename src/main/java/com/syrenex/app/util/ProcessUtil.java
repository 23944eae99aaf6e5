/*
 * Static calls that start and stop FrontService and post event 30 through EventDispatcher.
 */
package com.syrenex.app.util;

import android.content.Context;
import android.content.Intent;

import app.core.base.event.EventDispatcher;

/**
 * The game session's process-wide steps: the "game in progress" service and the protocol event.
 */
public class ProcessUtil {

    /**
     * The game has logged in (event 999): starts FrontService and its ongoing notification.
     */
    public static void restartProcess(Context context) {
        // Starting a service that is already running creates no second instance; it delivers
        // another start to the running one.
        context.startService(new Intent(context, FrontService.class));
    }

    /**
     * The game ends: stops FrontService, which removes its notification.
     */
    public static void cleanupProcess(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, FrontService.class));
    }

    /**
     * The user agreed to the protocol on the page: event 30 tells the main screen.
     */
    public static void onProtocolAgreed() {
        // Sent with both int arguments 0 and no object.
        EventDispatcher.getInstance().send(30, 0, 0, null);
    }
}
