package com.ralnerex.android.sync;

/**
 * Provides the current time from a {@link TimeSource}, by default the
 * operating system's clock.
 *
 * @see SystemTimeSource
 */
public final class Clock {
    /**
     * volatile so that a source assigned on one thread is seen by every thread reading it.
     */
    private static volatile TimeSource source = new SystemTimeSource();

    /**
     * Returns the current time in milliseconds.
     *
     * @see System#currentTimeMillis()
     */
    public static long currentTime() {
        return source.currentTimeMillis();
    }
}
