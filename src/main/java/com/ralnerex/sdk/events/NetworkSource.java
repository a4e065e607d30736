/*
 * Fixed set of four named source networks, looked up by name when reading discovery results.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.util.NamedValue;

/**
* The source network value, which indicates the origin of the contact being discovered.
*/
public final class NetworkSource implements NamedValue {

    /**
     * Declared before the constants so it is 0 when they are created. They therefore get ordinals
     * 0 to 3 in declaration order.
     */
    private static int instanceCount = 0;

    public static final NetworkSource GOOGLE = new NetworkSource("google");
    public static final NetworkSource FACEBOOK = new NetworkSource("fb");
    public static final NetworkSource TELEPHONE = new NetworkSource("tel");
    public static final NetworkSource SMS = new NetworkSource("xms");

    private static final NetworkSource[] VALUES = {GOOGLE, FACEBOOK, TELEPHONE, SMS};

    /**
     * Returns the constant whose name matches the argument exactly, case-sensitively. Null or an
     * unknown name gives null.
     */
    public static NetworkSource fromName(String name) {
        if (name != null) {
            for (int i = VALUES.length - 1; i >= 0; i--) {
                if (name.equals(VALUES[i].getName())) {
                    return VALUES[i];
                }
            }
        }
        return null;
    }

    // state

    private final int ordinal;

    private final String networkName;

    protected NetworkSource(String networkName) {
        this.ordinal = instanceCount++;
        this.networkName = networkName;
    }

    @Override
    public String getName() {
        return networkName;
    }

    @Override
    public String toString() {
        return networkName;
    }
}
