/*
 * Immutable event that CobrandingManager posts on the bus: an enabled flag after a successful
 * activation, a disabled flag after deactivation.
 */
package com.ralnerex.android.cobranding;

public final class ActivationFlag {

    public static ActivationFlag createDisabled() {
        return new ActivationFlag(false);
    }

    public static ActivationFlag createEnabled() {
        return new ActivationFlag(true);
    }

    public final boolean enabled;

    private ActivationFlag(boolean enabled) {
        this.enabled = enabled;
    }

}
