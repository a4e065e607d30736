package com.ralnerex.sdk.poll;

import java.util.TimerTask;

/**
 * Timer task that runs one message check for its checker.
 */
final class PollTask extends TimerTask {
	final AbstractMessageChecker checker;

	PollTask(AbstractMessageChecker checker) {
		super();
		this.checker = checker;
	}

	@Override
	public final void run() {
		synchronized (checker) {
			// Clearing the reference first lets schedulePoll, which needs pollTask null, queue the
			// next poll.
			if (checker.pollTask == this) {
				checker.pollTask = null;
			}
		}
		checker.checkForMessages();
	}
}
