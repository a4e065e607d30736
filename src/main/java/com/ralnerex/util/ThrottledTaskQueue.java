/*
 * Runs tasks through a TaskExecutor2. Once its size is above five, postOrDefer stores its second
 * task in a ring buffer instead of running the first. The first such call starts a one-shot Timer
 * with a PeriodicTask after five seconds. A flush call then sends the whole buffer out as one
 * DeliveryRunnable and resumes direct execution.
 */
package com.ralnerex.util;

import java.util.Timer;

public final class ThrottledTaskQueue {
    private static final int FLUSH_THRESHOLD = 5;
    private static final int FLUSH_DELAY = 5000;
    private final TaskExecutor2 tasks = new TaskExecutor2();
    private RingBuffer deferred = new RingBuffer();
    private volatile boolean flushScheduled = false;
    private Timer timer;
    final TaskHost host;

    public ThrottledTaskQueue(TaskHost taskHost) {
        host = taskHost;
    }

    public synchronized void post(Runnable task) {
        tasks.execute(task);
    }

    /**
     * Example: with tasks.size() at 6, the first call schedules a flush and defers mem; at 5 or
     * fewer with no flush pending, db runs.
     */
    public synchronized void postOrDefer(Runnable db, Runnable mem) {
        scheduleFlush();
        if (flushScheduled) {
            deferred.addLast(mem);
        } else
            tasks.execute(db);
    }

    private synchronized void scheduleFlush() {
        if ((flushScheduled) || (tasks.size() <= FLUSH_THRESHOLD))
            return;
        flushScheduled = true;
        timer = new Timer();
        PeriodicTask flush = new PeriodicTask(this);
        timer.schedule(flush, FLUSH_DELAY);
    }

    final synchronized void flush() {
        if (flushScheduled) {
            // The old buffer goes out whole and a new one replaces it, so later deferrals never
            // join the delivered batch.
            RingBuffer copy = deferred;
            tasks.execute(new DeliveryRunnable(this, copy));
            deferred = new RingBuffer();
            flushScheduled = false;
            timer.cancel();
            timer = null;
        }
    }

}
