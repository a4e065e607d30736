/*
 * Declares the presence properties of a contact as shared constants with lower-case names:
 * booleans for push, connection and activity state, and longs for timestamps and a capability
 * bitmask, all six gathered in ALL.
 */
package com.ralnerex.sdk.model;

public final class PresenceField extends ContactProperty {

    private PresenceField(String name, Class type) {
        super(name, type);
    }

    public static final PresenceField PUSH_ENABLED          = new PresenceField("push_enabled", TYPE_BOOLEAN); // is push enabled?
    public static final PresenceField CONNECTED = new PresenceField("connected", TYPE_BOOLEAN);
    public static final PresenceField LAST_UPDATED = new PresenceField("last_updated", TYPE_LONG);
    public static final PresenceField LAST_SEEN = new PresenceField("last_seen", TYPE_LONG);
    /**
     * Read by PresenceUtil.hasCapability as a bitmask that must contain every requested bit.
     */
    public static final PresenceField CAPABILITIES = new PresenceField("capabilities", TYPE_LONG);
    public static final PresenceField ACTIVE = new PresenceField("active", TYPE_BOOLEAN);

    public static final PresenceField[] ALL = new PresenceField[] {
        PUSH_ENABLED,
        CONNECTED,
        LAST_UPDATED,
        LAST_SEEN,
        CAPABILITIES,
        ACTIVE
    };
}
