package com.ralnerex.android.xms.forwarding;

/**
 * Bus event posted on every enable and disable. Build it through the two factories, since the
 * constructor is private.
 */
public final class ForwardingState {


    public final boolean enabled;

    /** Only valid when enabled = true. */
    public final String virtualNumber;


    public static ForwardingState forwardingTo(final String vn) {
        return new ForwardingState(true, vn);
    }

    /**
     * virtualNumber is null in this state.
     */
    public static ForwardingState notForwarding() {
        return new ForwardingState(false, null);
    }


    private ForwardingState(final boolean enabled, final String vn) {
        this.enabled = enabled;
        this.virtualNumber = vn;
    }

}
