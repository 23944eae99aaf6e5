/*
 * Posts Runnables to the main looper through one shared Handler, so code on any thread can run
 * work there.
 */
package com.syrenex.app.util.security;

import android.os.Handler;
import android.os.Looper;

/**
 * 向主线程投递任务的Handler。
 */
public class MainThreadPoster extends Handler {
    private static final MainThreadPoster INSTANCE = new MainThreadPoster();

    private MainThreadPoster() {
        super(Looper.getMainLooper());
    }

    public static void runOnMainThread(Runnable runnable) {
        INSTANCE.post(runnable);
    }
}
