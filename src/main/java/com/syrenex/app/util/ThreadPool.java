/*
 * One cached thread pool for the whole process, created when the class loads. It makes threads as
 * jobs arrive and reuses idle ones, so jobs never wait behind each other.
 */
package com.syrenex.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background executor for short jobs (cache sizes, security checks).
 */
public class ThreadPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
