/*
 * Runs tasks on a single Executor, but when more than five tasks are pending it switches into
 * batch mode for five seconds. During that time alternative actions are collected in a queue,
 * which is then handed to a listener as one task on the same executor.
 */
package com.ralnerex.util;

import java.util.Timer;
import java.util.TimerTask;

public class BatchExecutor {

	private final OnBatchModeDeactivatedListener onBatchModeDeactivatedListener;
	private Timer timer;
	private volatile boolean batchModeActive = false;
	private final Executor executor = new Executor();
	private Queue batchQueue = new Queue();	

	public BatchExecutor(OnBatchModeDeactivatedListener onBatchModeDeactivatedListener) {
		this.onBatchModeDeactivatedListener = onBatchModeDeactivatedListener;
	}
	
	public interface OnBatchModeDeactivatedListener {
		void runBatchedUpdates(Queue items);
	}

	public synchronized void execute(Runnable actionWithoutBatch) {
		executor.execute(actionWithoutBatch);
	}

	public synchronized void execute(Runnable actionWithoutBatch, Runnable actionInBatch) {
		// Checked before enqueueing: with six tasks already pending, this call turns batch mode on
		// and its actionInBatch goes to the batch queue.
		activateBatchModeIfNecessary();

		if (batchModeActive) {
			batchQueue.add(actionInBatch);
		} else {
			executor.execute(actionWithoutBatch);
		}
	}

	private synchronized void activateBatchModeIfNecessary() {
		if (batchModeActive) {
			return;
		}

		int threshold = 5;
		if (executor.queueSize() > threshold) {
			batchModeActive = true;
			timer = new Timer();
			TimerTask runBatch = new TimerTask() {
				public void run() {
					deactivateBatchMode();
				}
			};
			timer.schedule(runBatch, 5000);
		}
	}
	
	private synchronized void deactivateBatchMode() {
		if (batchModeActive) {
			// The full queue is captured and replaced, so actions added after this point start a
			// new batch.
			final Queue queue = batchQueue;
			executor.execute(new Runnable() {
				public void run() {
					onBatchModeDeactivatedListener.runBatchedUpdates(queue);
				}
			});
			batchQueue = new Queue();
			batchModeActive = false;
			// Cancelling stops the timer's thread; each activation creates a new Timer.
			timer.cancel();
			timer = null;
		}
	}
}
