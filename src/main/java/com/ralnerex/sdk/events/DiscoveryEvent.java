package com.ralnerex.sdk.events;

import java.util.Hashtable;

/**
* An event carrying the result of a contact discovery, including the network the
* discovered contact came from.
*/
public final class DiscoveryEvent extends ClientEvent {
    private final boolean manual;
    private final Hashtable added;

    public DiscoveryEvent(boolean manual) {
        this(manual, null);
    }

    /**
     * The event data is the "cid" entry of the map, or null without a map. The values read from
     * the map must be Strings, or the casts throw ClassCastException.
     */
    public DiscoveryEvent(boolean manual, Hashtable added) {
        super(ClientEvent.Type.DISCOVERY_RESULT, added == null ? null : (String) added.get("cid"));
        this.manual = manual;
        this.added = added;
    }

    public String getAddedToUser() {
        return added != null ? (String)added.get("added_to_user") : null;
    }

    /**
     * Returns null when there is no map, the key is missing, or the name matches no known source.
     */
    public NetworkSource getSourceNetwork() {
        String sourceNetworkStr = added != null ? (String)added.get("source_network") : null;
        return NetworkSource.fromName(sourceNetworkStr);
    }
}
