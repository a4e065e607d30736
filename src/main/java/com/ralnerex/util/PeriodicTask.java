package com.ralnerex.util;

import java.util.TimerTask;

/**
 * Timer task that triggers a flush of the ThrottledTaskQueue it holds.
 */
final class PeriodicTask extends TimerTask {
	// Reference to the queue.
	final ThrottledTaskQueue owner;

	PeriodicTask(ThrottledTaskQueue owner) {
		this.owner = owner;
	}

	/**
	 * Runs on the Timer's thread, so flush executes there, not where it was scheduled.
	 */
	@Override
	public final void run() {
		// Delegate onto the owner queue
		owner.flush();
	}
}
