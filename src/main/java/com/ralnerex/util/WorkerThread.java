package com.ralnerex.util;

/**
 * A worker thread takes <code>Runnable</code> tasks off the executor's queue and executes them.
 * If there are no more available tasks, the thread terminates.
 *
 */
final class WorkerThread extends Thread {
    final TaskExecutor2 pool;

    WorkerThread(TaskExecutor2 pool, String threadName) {
        super(threadName);
        this.pool = pool;
    }

    @Override
    public final void run() {
        Runnable r = null;
        try {
            while (true) {
                r = pool.takeTask();
                if (r == null) return;
                r.run();
            }
        } finally {
            // r is non-null here only when a task threw. A replacement worker then takes over the
            // rest of the queue, while the exception still ends this thread.
            if (r != null) {
                synchronized(pool) {
                    // clear my self
                    pool.worker = null;
                    //if there are still tasks in the queue, spawn a new thread to execute them
                    pool.startWorker();
                }
            }
        }
    }
}
