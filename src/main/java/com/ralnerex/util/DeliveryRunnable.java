package com.ralnerex.util;

/**
 * Delivers one entry to the owner's host on whichever thread runs it.
 */
final class DeliveryRunnable implements Runnable {
	// Reference to the queue and the entry to deliver
	final ThrottledTaskQueue owner;
	final RingBuffer entry;

	DeliveryRunnable(ThrottledTaskQueue owner, RingBuffer entry) {
		this.owner = owner;
		this.entry = entry;
	}

	@Override
	public final void run() {
		// Hand the entry to the queue's host
		owner.host.onResult(entry);
	}
}
