/*
 * A singleton wrapper around one shared cached thread pool whose threads get names from
 * NamedThreadFactory. Both submit forms pass the task to the current executor and return its
 * Future. If that executor is shut down, they return null instead, so callers must check for null.
 */
package com.ralnerex.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class TaskExecutor {

    public static final ExecutorService threadPool = Executors.newCachedThreadPool(new NamedThreadFactory());

    private volatile ExecutorService executor = threadPool;

    public Future<?> submit(Runnable runnable) {
        Future<?> result = null;
        if (!executor.isShutdown()) {
            result = executor.submit(runnable);
        }
        return result;
    }

    public <T> Future<T> submit(Callable<T> callable) {
        Future<T> result = null;
        if (!executor.isShutdown()) {
            result = executor.submit(callable);
        }
        return result;
    }

    private static final TaskExecutor instance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }
}
