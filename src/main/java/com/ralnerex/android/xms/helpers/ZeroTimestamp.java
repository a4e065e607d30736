package com.ralnerex.android.xms.helpers;

import com.ralnerex.sdk.model.Timestamped;

/**
 * <p> {@link Timestamped} object that returns an invariably zero timestamp. <p/>
 */
public final class ZeroTimestamp implements Timestamped {

    /**
     * Always 0, whenever it is called; the object holds no state, so any instance can stand in for
     * another.
     */
    @Override
    public long getTimestamp() {
        return 0;
    }
}
