package com.ralnerex.android.xms.forwarding;

/**
 * Bus event. success is true only when the server answered HTTP 200.
 */
public final class FeatureStatusResult {

    public final boolean success;

    public FeatureStatusResult(final boolean success) {
        this.success = success;
    }

}
