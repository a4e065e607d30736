package com.ralnerex.android.commons;

/**
 * Waits until the owner's deadline, then fires the refresh unless cancel() was called first.
 */
final class RefreshTimerTask implements Runnable {
	
    /**
     * Backreference;this timer task belongs to this RefreshHelper istance.
     */
    final RefreshHelper owner;
    
    /**
     * Whether this refresh timer task was cancelled.
     */
	private boolean cancelled;
	
	RefreshTimerTask(RefreshHelper owner) {
	    this.owner = owner;
		this.cancelled = false;
	}
	
	public final synchronized void cancel() {
		cancelled = true;
	}
	
	private synchronized boolean isCancelled() {
		return cancelled;
	}

	public final void run() {
		// The deadline can be pushed back by new events while sleeping, so it
		// is polled again until it is actually reached.
		while (!isCancelled()) {
			long now = System.currentTimeMillis();
			long deadline = owner.getDeadline();
			if (now >= deadline) {
				// The trigger deadline has, in fact, been reached
				break;
			} else {
				try {
					// The extra 10 ms makes the wakeup land past the deadline. A deadline 1000 ms
					// ahead sleeps 1010 ms. An interrupt just re-checks.
					Thread.sleep(deadline - now + 10);
				} catch (InterruptedException ie) {
				}
			}
		}
		
		// A cancel between the loop exit and here still suppresses the refresh.
		if (!isCancelled()) {
			owner.performRefresh();
		}
	}
}
