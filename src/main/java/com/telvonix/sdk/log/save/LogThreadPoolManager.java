/*
 * Wraps one single-thread executor per instance, so queued tasks run strictly one after another.
 */
package com.telvonix.sdk.log.save;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the log file tasks on one background thread, one after another in the order they were
 * added, so the entries land in the file in the order they were logged.
 */
public class LogThreadPoolManager {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LogThreadPoolManager() {
    }

    /**
     * Each call makes a new instance with its own thread, so the order holds only among tasks
     * given to the same instance.
     */
    public static LogThreadPoolManager newInstance() {
        return new LogThreadPoolManager();
    }

    /**
     * Queues the task behind the ones added before it.
     */
    public void addExecuteTask(Runnable task) {
        // A null task is dropped without an error.
        if (task != null) {
            executor.execute(task);
        }
    }
}
