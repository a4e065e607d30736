package com.ralnerex.android.sync;

/**
 * Represents a time source from which to retrieve the current time.
 *
 * @see Clock#currentTime()
 */
public interface TimeSource {

    /**
     * Returns the current time in milliseconds.
     *
     * @return time in milliseconds.
     *
     * @see System#currentTimeMillis()
     */
    long currentTimeMillis();
}
