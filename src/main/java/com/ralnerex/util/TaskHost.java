package com.ralnerex.util;

/**
 * Receiver of entries handed over by DeliveryRunnable, one call per entry.
 */
public interface TaskHost {
    /**
     * Single delivery callback required by ThrottledTaskQueue.
     * 
     * @param entry the delivered entry
     */
    void onResult(RingBuffer entry);
}
