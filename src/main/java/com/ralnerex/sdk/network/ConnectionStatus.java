package com.ralnerex.sdk.network;

/**
 * States of the backend connection: CONNECTING while the socket opens, AUTHENTICATING during the
 * handshake and bind, CONNECTED once bound, DISCONNECTING after a drop until the link is closed.
 */
public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, AUTHENTICATING, CONNECTED, DISCONNECTING
}
