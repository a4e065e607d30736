package com.ralnerex.android.commons;

import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor2;

/**
 * Due to the nature of certain functionality provided by the application, in
 * terms of contacts, buddy list or message list, we might receive a very high
 * number of event when we'd rather batch update calls to reduce computation
 * overhead.
 * <p>
 * This class allows clients to throttle events in input and map them with a
 * callback invocation so they can, for instance, refresh a data source
 * asynchronously.
 * <p>
 * This class allows configuring two parameters
 * <li>The maximum allowed number of events that we can allow locally to queue.
 * <li>The maximum time deadline after an event occurs by which the attached
 * callback will be invoked, regardless of whether the max events limit has been
 * reached or not.
 */
public final class RefreshHelper {

    /**
     * The Log2 identifying tag.
     */
    private final String tag;
    
    /**
     * The callback we are firing when refreshing the data source is needed.
     */
    private final RefreshCallback callback;

    /**
     * The maximum number of events we can locally queue before forcing a
     * refresh.
     */
    private final int minCount;
    
    /**
     * Events seen since the last count-triggered refresh. The timer path does not reset it.
     */
    private int count;
    
    /**
     * The deadline after which the attached callback is to be called. The
     * deadline is (re)set each time that an event is received.
     */
    private long deadline = 0l;
    
    /**
     * Runs the RefreshTimerTask; it is created with the same tag.
     */
    private final TaskExecutor2 log;
    
    /**
     * The timer task that sleeps until the deadline is reached before firing
     * the callback.
     */
    private RefreshTimerTask refreshTask;
    
    /**
     * The maximum time we can wait before firing the callback method. The
     * deadline is updated each time and event is received.
     */
    private final int minTime;

    public RefreshHelper(String tag, RefreshCallback callback,
                         int minEvents, int minTime) {
        // Zero or negative limits are rejected, as is a missing callback.
        if (callback == null || minEvents <= 0 || minTime <= 0) {
            throw new IllegalArgumentException("Illegal parameter value: refreshCallback : " + callback + " minCount: " + minEvents + " minTime: " + minTime);
        }

        this.tag = tag;
        this.callback = callback;
        this.minCount = minEvents;
        this.minTime = minTime;
        this.log = new TaskExecutor2(tag);
        this.count = 0;
    }
    
    public RefreshHelper(String tag, RefreshCallback callback) {
        // Defaults: refresh on the 16th rapid event, or 1000 ms after the last event.
        this(tag, callback, 15, 1000);
    }
    
    /**
     * Records an incoming event and potentially triggers refresh operations.
     */
    public final void recordEvent() {
        boolean trigger = false;
        synchronized(this) {
            // The event that finds count already at minCount triggers and resets it. With minCount
            // 15, events 1 to 15 raise count to 15 and the 16th refreshes at once.
            if (count >= minCount) {
                trigger = true;
            }
            if (trigger) {
                count = 0;
            } else {
                count++;
            }
        }
        // The callback runs outside the monitor, so other threads can keep recording events
        // meanwhile.
        if (trigger) {
            // According to the configured triggering rules, we do need to call
            // the callback right nmow
            performRefresh();
        } else {
            // Threshold not yet reached, schedule a timer with the deadline
            // if not already there
            scheduleTimer();
        }
    }
    
    private synchronized void scheduleTimer() {
        // Every event pushes the deadline to now + minTime. The timer therefore fires minTime
        // after the last event, not the first.
        deadline = System.currentTimeMillis() + minTime;
        // At most one timer task exists. A running task re-reads the deadline, so later events
        // only move it.
        if (refreshTask == null) {
            log.clear();
            refreshTask = new RefreshTimerTask(this);
            log.execute(refreshTask);
        }
    }
    
    /**
     * Read by RefreshTimerTask under the same monitor as the writes in scheduleTimer.
     */
    final synchronized long getDeadline() {
        return deadline;
    }
    
    /**
     * Cancels the active refresh timer, if active.
     */
    public final synchronized void cancelTimer() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }
    
    /**
     * The timer is cancelled before onRefresh runs. Clearing refreshTask lets the next event,
     * even one that arrives during onRefresh, start a fresh timer.
     */
    final void performRefresh() {
        Log2.debug("RefreshHelper", "callPerformRefresh call with tag: " + tag);
        cancelTimer();
        callback.onRefresh();
    }
    
    /**
     * Stops this refresh helper warapper, cancels the timer task and assumes
     * that another event will not occur.
     */
    public final void stop() {
        cancelTimer();
        log.clear();
    }
}
