package com.ralnerex.util;

/**
 * Executes <code>Runnable</code> tasks one after another on a single worker thread.
 * The worker thread is started on demand and stops after it has been idle for a while.
 *
 */
public final class TaskExecutor2 implements Marker {
    private final String threadName;
    Thread worker;
    private final RingBuffer queue;

    public TaskExecutor2() {
        this(null);
    }

    public TaskExecutor2(String str) {
        threadName = "Executor-" + str;
        queue = new RingBuffer();
    }


    /**
     * Called when the worker thread has been idling for too long
     */
    private synchronized void clearWorker() {
        worker = null;
    }

    /** Package private */
    final Runnable takeTask() {
        // Returns null only after the queue has stayed empty for 2 seconds. A null tells the
        // worker to end.
        Runnable q = null;
        synchronized (queue) {
            if (!queue.isEmpty()) {
                q = (Runnable) queue.removeFirst();
            } else {
                long start = System.currentTimeMillis();
                long now = start;
                // idle workers stop after 2 seconds
                while (queue.isEmpty() && (now - start) < 2000L) {
                    //-- Wait until there is something in the queue, or we have timed out
                    try {
                        // Waits only for the rest of the 2 seconds. For example, after 600 ms it
                        // waits 1400 ms more. Interrupts and early wakeups just loop and recheck
                        // the queue.
                        queue.wait(2000L - (now-start));
                    } catch (InterruptedException ex) {
                    }
                    now = System.currentTimeMillis();
                }
                if (!queue.isEmpty()) {
                    q = (Runnable) queue.removeFirst();
                } else {
                    // The worker is cleared while the queue lock is still held. A task added after
                    // this point therefore finds no worker in startWorker and gets a new thread.
                    clearWorker();
                }
            }
        }
        return q;
    }

    public final int size() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public final void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public final void execute(Runnable runnable) {
        synchronized (queue) {
            queue.addLast(runnable);
            queue.notifyAll();
        }
        // Runs after the queue lock is released. If a worker is still running, startWorker does
        // nothing.
        startWorker();
    }

    final synchronized void startWorker() {
        if (worker == null) {
            worker = new WorkerThread(this, threadName);
            worker.start();
        }
    }
}
