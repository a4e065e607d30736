package com.ralnerex.android.util;

import com.ralnerex.util.Executor;

/**
 * Coalesces bursts of updates into one callback. The callback runs minTime after the last update,
 * or immediately once enough updates pile up.
 */
public class RefreshHelper
{
    /**
     * How often an Adapter needs to be notified.
     */
    public static final int DEFAULT_MIN_REFRESH_TIME = 1000; // ms

    /**
     * How many changes need to occur before we bypass the min refresh time.
     */
    public static final int DEFAULT_MIN_REFRESH_COUNT = 15;

    private final RefreshCallback refreshCallback;
    private final Executor refreshExecutor;
    private RefreshTask refreshTask;
    private int refreshCount = 0;
    private final int minCount;
    private final int minTime;

    /**
     * Time until which the pending refresh is delayed.
     */
    private long waitUntil = 0;

    public interface RefreshCallback
    {
        void performRefresh();
    }

    public RefreshHelper( final String tag, final RefreshCallback refreshCallback )
    {
        this( tag, refreshCallback, DEFAULT_MIN_REFRESH_COUNT, DEFAULT_MIN_REFRESH_TIME );
    }

    public RefreshHelper( final String tag, final RefreshCallback refreshCallback, final int minCount, final int minTime )
    {
        this.refreshCallback = refreshCallback;
        this.minCount = minCount;
        this.minTime = minTime;
        refreshExecutor = new Executor( tag );
    }

    public void updateRefreshTime()
    {
        // The post-increment compares the old count, so with the default of 15 every 16th call
        // refreshes at once.
        if( refreshCount++ == minCount )
        {
            refreshCount = 0;
            callPerformRefresh();
        }
        else
        {
            scheduleRefreshTask();
        }
    }

    private synchronized void scheduleRefreshTask()
    {
        // Every update pushes the deadline back, but only one task is in flight at a time.
        waitUntil = System.currentTimeMillis() + minTime;

        if( refreshTask == null )
        {
            refreshExecutor.clearQueue();

            refreshTask = new RefreshTask();
            refreshExecutor.execute( refreshTask );
        }
    }

    private synchronized long getWaitUntil()
    {
        return waitUntil;
    }

    public synchronized void cancelCurrentTask()
    {
        if( refreshTask != null )
        {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void callPerformRefresh()
    {
        // Clearing the task before the callback lets an update that arrives during the refresh
        // schedule a fresh one. It also stops a pending task from refreshing again.
        cancelCurrentTask();

        refreshCallback.performRefresh();
    }

    public void stop()
    {
        cancelCurrentTask();
        refreshExecutor.clearQueue();
    }

    private class RefreshTask implements Runnable
    {
        private boolean canceled = false;

        public synchronized void cancel()
        {
            canceled = true;
        }

        private synchronized boolean isCanceled()
        {
            return canceled;
        }

        @Override
        public void run()
        {
            // wait until the scheduled refresh time, which new updates may push back
            while( !isCanceled() )
            {
                final long now = System.currentTimeMillis();
                final long until = getWaitUntil();
                if( now >= until )
                {
                    break;
                }
                try
                {
                    // The extra 10 ms makes the wake-up land past the deadline. The loop re-reads
                    // waitUntil because updates may have moved it while sleeping.
                    Thread.sleep( until - now + 10 );
                }
                catch( final InterruptedException e )
                {
                    // ignore
                }
            }

            if( !isCanceled() )
            {
                callPerformRefresh();
            }
        }
    }
}
