/*
 * Holds shared Executor instances. One posts runnables to a main-looper Handler, the other runs
 * them inline on the caller's thread. Only the main-thread executor has a getter.
 */
package com.syrenex.app.ui.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class AppExecutors {

    // 主线程执行器：通过 Handler 切到主线程执行
    private static final Executor mainExecutor =
            new Executor() {
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void execute(@NonNull Runnable runnable) {
                    // post only queues the task, so it runs later even when execute is called from
                    // the main thread.
                    handler.post(runnable);
                }
            };

    public static Executor getMainExecutor() {
        return mainExecutor;
    }

    // 直接执行器：在当前线程直接执行，一般用于不需要线程切换的回调
    private static final Executor directExecutor =
            new Executor() {
                @Override
                public void execute(@NonNull Runnable runnable) {
                    runnable.run();
                }
            };
}
