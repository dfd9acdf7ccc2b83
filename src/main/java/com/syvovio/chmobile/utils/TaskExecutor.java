/*
 * Runs work either on a shared cached thread pool or on the main thread through a Handler bound to
 * the main Looper; callbacks into JavaScript have to go through runTaskOnUiThread.
 */
package com.syvovio.chmobile.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务执行：后台线程池执行耗时任务，或投递到UI线程执行（回调javascript必须在UI线程）。
 */
public class TaskExecutor {

    /**
     * A cached pool reuses idle threads and creates new ones on demand, so a task handed to
     * executeTask does not wait behind running tasks.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static Handler uiHandler;

    /**
     * 投递到UI线程执行
     */
    public static void runTaskOnUiThread(Runnable task) {
        // The lock makes the lazy creation happen once even if several threads post first at the
        // same time.
        synchronized (TaskExecutor.class) {
            if (uiHandler == null) {
                uiHandler = new Handler(Looper.getMainLooper());
            }
        }
        uiHandler.post(task);
    }

    /**
     * 在后台线程执行
     */
    public static void executeTask(Runnable task) {
        EXECUTOR.execute(task);
    }
}
