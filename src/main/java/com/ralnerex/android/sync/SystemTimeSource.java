package com.ralnerex.android.sync;

/**
 * A time source that queries the operating system and returns the time.
 *
 * @see TimeSource
 */
public final class SystemTimeSource implements TimeSource {

    @Override
    public long currentTimeMillis() {
        // Wall-clock time. It jumps when the device clock is changed.
        return System.currentTimeMillis();
    }
}
