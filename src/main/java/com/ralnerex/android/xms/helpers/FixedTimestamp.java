package com.ralnerex.android.xms.helpers;

import com.ralnerex.sdk.model.Timestamped;

/**
 * A {@link Timestamped} object that returns a fixed timestamp.
 */
public class FixedTimestamp implements Timestamped {

    /**
     * Set once in the constructor; getTimestamp returns it unchanged for the life of the object.
     */
    private final long value;

    public FixedTimestamp(final long t) {
        value = t;
    }

    @Override
    public final long getTimestamp() {
        return value;
    }
}
