/*
 * Holds fixed text labels for ping send failures, timeouts, a contacts-out-of-sync bind failure
 * and suggested-contact outcomes; the private constructor leaves the class as a holder of String
 * constants only.
 */
package com.ralnerex.ping;

public class PingEventType {
    public static final String MESSAGE_SEND_ERROR = "send message error";
    public static final String MEDIA_SEND_ERROR = "media send error";
    public static final String MESSAGE_SEND_TIMEOUT = "send message timeout";
    /**
     * Ends in a space, so any text appended to it stays separated.
     */
    public static final String MESSAGE_SEND_TIMEOUT_REASON = "reason: ";
    public static final String TIMEOUT_REASON_NO_RESPONSE = "no response from server";
    public static final String TIMEOUT_REASON_CONNECTION_LOST = "connection lost";
    public static final String KO_ON_BIND_CONTACTS_OUT_OF_SYNC = "ko on bind - contacts out of sync";

    public static final String SUGGESTED_CONTACT_IS_ADDED = "suggested contact is added";
    public static final String SUGGESTED_CONTACT_IS_IGNORED = "suggested contact is ignored";

    private PingEventType() {}
}
