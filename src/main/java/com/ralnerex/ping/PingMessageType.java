/*
 * Defines a closed set of numeric ping message codes as singleton instances, grouped by hundreds:
 * 1xx contact events, 2xx chat, read, typing and media messages, 3xx session and account notices,
 * 5xx errors. Each instance keeps its code, which type() returns and name() and toString() return
 * as text. Each also keeps an ordinal taken from a static counter as the constants are created.
 * elements() exposes only the subset listed in PRIVATE_VALUES.
 */
package com.ralnerex.ping;

import com.ralnerex.util.Utilities;

import java.util.Enumeration;

public class PingMessageType implements com.ralnerex.util.Enum {

    /**
     * Shared counter that each constant reads and increments once; it starts at 0, so the first
     * constant, CONTACT_ADD, gets ordinal 0.
     */
    private static int nextOrdinal = 0;

    public static final PingMessageType CONTACT_ADD = new PingMessageType(100);
    public static final PingMessageType CONTACT_SUGGESTED = new PingMessageType(101);
    public static final PingMessageType CONTACT_UPDATE = new PingMessageType(102);
    public static final PingMessageType CONTACT_ACCEPT = new PingMessageType(103);
    public static final PingMessageType CONTACT_DELETE = new PingMessageType(104);
    public static final PingMessageType CONTACT_BLOCK = new PingMessageType(105);
    public static final PingMessageType CONTACT_UNBLOCK = new PingMessageType(106);
    public static final PingMessageType CONTACT_REJECT = new PingMessageType(107);
    public static final PingMessageType CONTACT_UNDELETE = new PingMessageType(108);
    public static final PingMessageType CHAT_RECEIVED_MESSAGE = new PingMessageType(200);
    public static final PingMessageType CHAT_SENT_MESSAGE = new PingMessageType(201);
    public static final PingMessageType READ_MESSAGE = new PingMessageType(202);
    public static final PingMessageType TYPING_MESSAGE = new PingMessageType(203);
    public static final PingMessageType READ_REPLAY_MESSAGE = new PingMessageType(204);

    /**
     * Media codes use the tens digit for the kind (image 21x, audio 22x, video 23x) and the last
     * digit for direction, 0 for received and 1 for sent.
     */
    public static final PingMessageType CHAT_MEDIA_IMAGE_RECEIVED = new PingMessageType(210);
    public static final PingMessageType CHAT_MEDIA_IMAGE_SENT = new PingMessageType(211);

    public static final PingMessageType CHAT_MEDIA_AUDIO_RECEIVED = new PingMessageType(220);
    public static final PingMessageType CHAT_MEDIA_AUDIO_SENT = new PingMessageType(221);

    public static final PingMessageType CHAT_MEDIA_VIDEO_RECEIVED = new PingMessageType(230);
    public static final PingMessageType CHAT_MEDIA_VIDEO_SENT = new PingMessageType(231);

    public static final PingMessageType CONTACT_SESSION_INFO = new PingMessageType(300);
    public static final PingMessageType CONTACTS_DISCOVERY_RESULT = new PingMessageType(301);
    public static final PingMessageType PUSH_DESTINATION_DISABLED = new PingMessageType(302);
    public static final PingMessageType ACCOUNTS_MERGE_FINISHED = new PingMessageType(303);

    // direct error types
    public static final PingMessageType ERROR_INTERNAL_SERVER_ERROR = new PingMessageType(500);
    public static final PingMessageType ERROR_NOT_AUTHORIZED = new PingMessageType(501);
    public static final PingMessageType ERROR_PROTOCOL_NOT_UNDERSTOOD_BY_SERVER = new PingMessageType(502);
    public static final PingMessageType ERROR_PROTOCOL_NOT_UNDERSTOOD_BY_CLIENT = new PingMessageType(503);
    public static final PingMessageType ERROR_MESSAGE_UNDELIVERABLE = new PingMessageType(504);
    public static final PingMessageType ERROR_USER_DISCOVERY_FAILURE = new PingMessageType(505);
    public static final PingMessageType ERROR_CONTACT_LIST_OUT_OF_SYNC = new PingMessageType(506);
    public static final PingMessageType ERROR_PHONE_NUMBER_PURGED = new PingMessageType(507);
    public static final PingMessageType ERROR_CONTACT_ALREADY_DISCOVERED = new PingMessageType(511);
    public static final PingMessageType ERROR_MAINTENANCE_MODE = new PingMessageType(512);

    /**
     * Order here is not declaration order: CONTACT_SESSION_INFO follows CONTACT_UNDELETE.
     * READ_REPLAY_MESSAGE, the media types, codes 301 to 303 and ERROR_MAINTENANCE_MODE are
     * absent, so elements() yields these 23 only.
     */
    private static final PingMessageType[] PRIVATE_VALUES = new PingMessageType[] {
        CONTACT_ADD,
        CONTACT_SUGGESTED,
        CONTACT_UPDATE,
        CONTACT_ACCEPT,
        CONTACT_DELETE,
        CONTACT_BLOCK,
        CONTACT_UNBLOCK,
        CONTACT_REJECT,
        CONTACT_UNDELETE,
        CONTACT_SESSION_INFO,
        CHAT_RECEIVED_MESSAGE,
        CHAT_SENT_MESSAGE,
        READ_MESSAGE,
        TYPING_MESSAGE,
        ERROR_INTERNAL_SERVER_ERROR,
        ERROR_NOT_AUTHORIZED,
        ERROR_PROTOCOL_NOT_UNDERSTOOD_BY_SERVER,
        ERROR_PROTOCOL_NOT_UNDERSTOOD_BY_CLIENT,
        ERROR_MESSAGE_UNDELIVERABLE,
        ERROR_USER_DISCOVERY_FAILURE,
        ERROR_PHONE_NUMBER_PURGED,
        ERROR_CONTACT_LIST_OUT_OF_SYNC,
        ERROR_CONTACT_ALREADY_DISCOVERED
    };

    /**
     * Runs before the constructor body for each instance, so ordinals follow declaration order:
     * CHAT_RECEIVED_MESSAGE is 10 and ERROR_MAINTENANCE_MODE is 33. Inserting a constant shifts
     * the ordinals of all later ones.
     */
    private final int ordinal = nextOrdinal++;

    private final int type;

    /**
     * Private, so the constants above are the only instances and can be compared by reference.
     */
    private PingMessageType(final int type) {
        this.type = type;
    }

    public int type() {
        return this.type;
    }

    public static Enumeration elements() {
        return Utilities.elements(PRIVATE_VALUES);
    }

    /**
     * Returns the numeric code as text rather than the field name, so CHAT_RECEIVED_MESSAGE gives
     * "200", the same as toString().
     */
    @Override
    public String name() {
        return String.valueOf(this.type);
    }

    @Override
    public int ordinal() {
        return this.ordinal;
    }

    @Override
    public String toString() {
        return String.valueOf(this.type);
    }
}
