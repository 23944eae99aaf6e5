/*
 * Holds one Handler bound to the main looper, created when the class loads; work posted to it from
 * any thread runs on the UI thread.
 */
package com.syrenex.app.ui.picker.imagepicker.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The main thread's handler, for posting results from worker threads.
 */
public class MainThread {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    public static Handler getHandler() {
        return handler;
    }
}
