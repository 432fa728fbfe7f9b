/*
 * Runs work on the main thread or on shared executors that are created on first use. A cached pool
 * takes independent tasks, and a single-thread pool takes tasks that must not overlap. Both pools
 * are made under the class lock and are not shut down anywhere in this class.
 */
package com.telvonix.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程工具：主线程执行、后台线程池执行。
 */
public class ThreadUtils {

    private static ExecutorService sWorkPool;

    private static ExecutorService sSinglePool;

    /**
     * Runs r on the main thread: at once when called there, otherwise posted to the main looper.
     */
    public static void doInMainThread(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread; running inline there
        // keeps the call synchronous.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // A new Handler is made per call, and the posted r runs after the caller has returned.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Runs r on a background thread of a shared cached pool.
     */
    public static synchronized void doInWorkThread(Runnable r) {
        if (sWorkPool == null) {
            // A cached pool reuses idle threads and adds new ones as needed, so tasks given here
            // can run in parallel.
            sWorkPool = Executors.newCachedThreadPool();
        }
        sWorkPool.execute(r);
    }

    /**
     * @return a shared single-thread pool; its tasks run one at a time in the order given
     */
    public static synchronized ExecutorService getSinglePool() {
        if (sSinglePool == null) {
            sSinglePool = Executors.newSingleThreadExecutor();
        }
        return sSinglePool;
    }
}
