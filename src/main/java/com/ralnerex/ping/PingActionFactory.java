/*
 * Declares the ping actions a client can request, each as a named ActionType that carries the list
 * of PingProtocolParameters keys it requires, and passes protocol version 5 to the ActionFactory
 * constructor. The action constants are built once during class initialization, and elements()
 * walks the fixed PRIVATE_VALUES array to enumerate them.
 */
package com.ralnerex.ping;

import com.ralnerex.sdk.ActionFactory;
import com.ralnerex.util.Utilities;

import java.util.Enumeration;

public class PingActionFactory extends ActionFactory {

    /**
     * A compile-time String constant, so code that reads it gets the value inlined and must be
     * recompiled if it changes.
     */
    public static final String API_VERSION = "5";

    public PingActionFactory() {
        super(API_VERSION);
    }

    public static class ActionType extends ActionFactory.ActionType {

        /**
         * Each constant pairs a wire name with the parameter keys it requires; SEND_MEDIA, for
         * example, needs the three SEND_MESSAGE keys plus the media URL and content type.
         */
        public static final PingActionFactory.ActionType SEND_MESSAGE = new PingActionFactory.ActionType("send_message", new String[]{PingProtocolParameters.PARAM_E_MESSAGE, PingProtocolParameters.PARAM_E_USER, PingProtocolParameters.PARAM_E_MSGID});
        public static final PingActionFactory.ActionType SEND_MEDIA = new PingActionFactory.ActionType("send_media", new String[]{PingProtocolParameters.PARAM_E_MESSAGE, PingProtocolParameters.PARAM_E_USER, PingProtocolParameters.PARAM_E_MSGID, PingProtocolParameters.PARAM_E_MEDIA_URL, PingProtocolParameters.PARAM_E_CONTENT_TYPE});
        public static final PingActionFactory.ActionType READ_MESSAGE = new PingActionFactory.ActionType("read_message", new String[]{PingProtocolParameters.PARAM_E_USER, PingProtocolParameters.PARAM_E_MSGID});
        /**
         * Uses the same name, read_message, as READ_MESSAGE but requires e_msgids in place of
         * e_msgid, so the two differ only in their parameter lists.
         */
        public static final PingActionFactory.ActionType READ_MESSAGES = new PingActionFactory.ActionType("read_message", new String[]{PingProtocolParameters.PARAM_E_USER, PingProtocolParameters.PARAM_E_MSGIDS});
        /**
         * Built with the name-only constructor, so no required-parameter list is passed for it.
         */
        public static final PingActionFactory.ActionType RETRIEVE_CONTACTS = new PingActionFactory.ActionType("retrieve_contacts");
        public static final PingActionFactory.ActionType ACCEPT_CONTACT = new PingActionFactory.ActionType("accept_contact", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType REJECT_CONTACT = new PingActionFactory.ActionType("reject_contact", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType BLOCK_CONTACT = new PingActionFactory.ActionType("block_contact", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType UNBLOCK_CONTACT = new PingActionFactory.ActionType("unblock_contact", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType DELETE_CONTACT = new PingActionFactory.ActionType("delete_contact", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType UNDELETE_CONTACT = new PingActionFactory.ActionType("undelete_contact", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType SESSION_INFO = new PingActionFactory.ActionType("session_info", new String[]{PingProtocolParameters.PARAM_E_USER});
        public static final PingActionFactory.ActionType TYPING = new PingActionFactory.ActionType("typing", new String[]{PingProtocolParameters.PARAM_E_USER, PingProtocolParameters.PARAM_E_MODE, PingProtocolParameters.PARAM_E_TTL});
        public static final PingActionFactory.ActionType UNIV_SEARCH = new PingActionFactory.ActionType("univ_search", new String[]{PingProtocolParameters.PARAM_E_SEARCHVAL, PingProtocolParameters.PARAM_E_COUNTRYCODE});
        public static final PingActionFactory.ActionType REQUEST_CONTACT = new PingActionFactory.ActionType("request_contact", new String[]{PingProtocolParameters.PARAM_E_USER});

        /**
         * Static fields initialize in textual order, so this array must stay below the constants
         * it lists or it would hold nulls; READ_MESSAGES is not in it, so elements() never yields
         * it.
         */
        private static final ActionType[] PRIVATE_VALUES = new ActionType[]{SEND_MESSAGE, SEND_MEDIA, READ_MESSAGE, RETRIEVE_CONTACTS, ACCEPT_CONTACT, REJECT_CONTACT, BLOCK_CONTACT, UNBLOCK_CONTACT, DELETE_CONTACT, UNDELETE_CONTACT, SESSION_INFO, TYPING, UNIV_SEARCH, REQUEST_CONTACT};

        protected ActionType(final String name) {
            super(name);
        }

        protected ActionType(final String name, final String[] requiredParameters) {
            super(name, requiredParameters);
        }

        /**
         * Enumerates PRIVATE_VALUES in the order written there, 14 entries starting with
         * SEND_MESSAGE.
         */
        public static Enumeration elements() {
            return Utilities.elements(PRIVATE_VALUES);
        }
    }
}
