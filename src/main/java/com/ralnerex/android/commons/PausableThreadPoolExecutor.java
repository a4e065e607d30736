package com.ralnerex.android.commons;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor that supports pause / resume.
 */
public final class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private ReentrantLock lock = new ReentrantLock();
    private Condition unpaused = lock.newCondition();
    
    private boolean paused;
    
    public PausableThreadPoolExecutor(int poolSize) {
        // Core and maximum size are equal, so the pool stays at poolSize threads. The unbounded
        // queue holds extra tasks instead of rejecting them.
        super(poolSize, poolSize, 0, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());
    }
    
    @Override
    protected final void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        
        lock.lock();
        try {
            // A loop, not a single await, because a wakeup may be spurious or pause() may run
            // again before this worker reacquires the lock.
            while (paused) {
                unpaused.await();
            }
        } catch (InterruptedException ie) {
            // An interrupted wait ends the pause for this worker only. The interrupt flag is
            // restored, then the task runs.
            thread.interrupt();
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Pause this executor. Note that this does not interrupt the tasks that are
     * already running, it just prevents them from starting executing.
     */
    public final void pause() {
        lock.lock();  
        try {  
            paused = true;  
        } finally {  
            lock.unlock();  
        }  
    }
    
    /**
     * Resume this executor, only if {@link #pause()} was called before.
     */
    public final void resume() {
        lock.lock();  
        try {  
            paused = false;  
            // signalAll so that every blocked worker resumes, not just one.
            unpaused.signalAll();  
        } finally {
            lock.unlock();  
        }
    }
}
