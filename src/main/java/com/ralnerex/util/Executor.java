package com.ralnerex.util;

/**
 * Single threaded executor.
 * Executes runnable methods placed to the execution queue in sequential mode.
 */
public final class Executor {
	/**
	 * Idle time in milliseconds after which the worker thread exits.
	 */
	private final static int TIMEOUT = 2000;

	private final String name;

	private final Queue executeQueue;

	private Thread executeThread;

	/**
	 * Constructor instantiates a new executor with default name. The default name is
	 * Executor-null
	 */
	public Executor() {
		this(null);
	}

	/**
	 * Constructor instantiates a new executor.
	 * @param name - executor name.
	 */
	public Executor(String name) {
		this.name = new StringBuffer("Executor-").append(name).toString();
		executeQueue = new Queue();
	}

	/**
	 * Clears the reference to the execution thread.
	 */
	private synchronized void clearExecuteThread() {
		executeThread = null;
	}

	/**
	 * Removes a next runnable object from the execute queue. This method also will terminate the
	 * execution thread if the queue stays empty for the timeout.
	 * @return the runnable object or null if no more elements in the queue.
	 */
	private Runnable remove() {
		synchronized (executeQueue) {
			Runnable r = null;
			if (!executeQueue.isEmpty()) {
				r = (Runnable) executeQueue.remove();
			} else {
				long st = System.currentTimeMillis();
				long ct = st;
				// Rechecks after early or interrupted wakeups. The condition keeps the wait
				// argument above zero, because wait(0) would block without limit.
				while (executeQueue.isEmpty() && (ct - st < TIMEOUT)) {
					try {
						executeQueue.wait(TIMEOUT - (ct - st));
					} catch (InterruptedException e) {
						// ignore
					}
					ct = System.currentTimeMillis();
				}
				if (!executeQueue.isEmpty()) {
					r = (Runnable) executeQueue.remove();
				} else {
					// Cleared while the queue lock is still held, so an execute that adds
					// afterwards sees no thread and starts a new one.
					clearExecuteThread();
				}
			}
			return r;
		}
	}
	
	/**
	 * Gets the size (number of element) in this executor queue
	 * @return
	 */
	public int queueSize() {
		synchronized (executeQueue) {
			return executeQueue.size();
		}
	}
	
	/**
	 * Clears any pending task in the queue
	 */
	public void clearQueue() {
		synchronized (executeQueue) {
			executeQueue.clear();
		}
	}
	

	/**
	 * Executes a new runnable method.
	 * @param runnable - runnable method to execute.
	 */
	public void execute(Runnable runnable) {
		synchronized (executeQueue) {
			executeQueue.add(runnable);
			executeQueue.notifyAll();
		}
		// Called outside the queue lock. A started thread picks up the item just added.
		startThreadIfNecessary();
	}

	/**
	 * Starts an execution thread.
	 */
	private synchronized void startThreadIfNecessary() {
		if (executeThread == null) {
			executeThread = new Thread(name) {
				public void run() {
					Runnable r = null;
					try {
						// r ends null only when remove returned null, so a non-null r in finally
						// means run threw.
						while ((r = remove()) != null) {
							r.run();
						}
					} finally {
						//Edge case: in case we are exiting due to runtime exception, we need to make sure all runnables are processed
						if (r != null) {
							synchronized (Executor.this) {
								// Replaces this dying thread so queued runnables still run. The
								// exception still propagates out of the old thread.
								executeThread = null;
								startThreadIfNecessary();
							}
						}
					}
				}
			};
			executeThread.start();
		}
	}
}
