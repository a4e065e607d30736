/*
 * Defines the fixed set of request types as constants, each pairing a wire name with the ordered
 * parameter names its request carries. The class is final and its constructors are protected, so
 * these constants are the only instances. A type built from a name alone keeps null parameter
 * names; retrieveContacts, handshake, ping and pushSettings are built this way. unbind keeps an
 * empty array instead. getParameterNames hands either form to Enumerations.enumerationOf.
 */
package com.ralnerex.sdk;

import java.util.Enumeration;

import com.ralnerex.util.Enumerations;

/**
 * Request action types with their parameter names
 */
public final class ActionType implements com.ralnerex.util.NamedValue {

    public static final ActionType sendMessage =     new ActionType("send_message", new String[]{"e_message", "e_user", "e_msgid"});

    public static final ActionType sendMedia =     new ActionType("send_media", new String[]{"e_message", "e_user", "e_msgid","e_mediaurl", "e_contenttype"});

	public static final ActionType sendLocation =       new ActionType("send_location", new String[]{"e_user", "e_lat", "e_lng", "e_msgid"});
    
    public static final ActionType sendSticker =     new ActionType("send_sticker", new String[]{"e_user", "e_msgid", "e_bundleid", "e_stickerid"});    

    public static final ActionType readMessage =    new ActionType("read_message", new String[]{"e_user", "e_msgid"});

    /**
     * Shares the wire name read_message with readMessage, so getName and toString return the same
     * text for both. Only the parameter list differs: it carries e_msgids in place of e_msgid.
     */
    public static final ActionType readMessages =    new ActionType("read_message", new String[]{"e_user", "e_msgids"});

    public static final ActionType retrieveContacts =    new ActionType("retrieve_contacts");

    public static final ActionType acceptContact =    new ActionType("accept_contact", new String[]{"e_user"});

    public static final ActionType rejectContact =    new ActionType("reject_contact", new String[]{"e_user"});

    public static final ActionType blockContact =    new ActionType("block_contact", new String[]{"e_user"});

    public static final ActionType unblockContact =    new ActionType("unblock_contact", new String[]{"e_user"});

    public static final ActionType deleteContact =    new ActionType("delete_contact", new String[]{"e_user"});

    public static final ActionType undeleteContact =    new ActionType("undelete_contact", new String[]{"e_user"});

    public static final ActionType sessionInfo =    new ActionType("session_info", new String[]{"e_user"});

    public static final ActionType typing =          new ActionType("typing", new String[]{"e_user", "e_mode", "e_ttl"});

    public static final ActionType univSearch =     new ActionType("univ_search", new String[]{"e_searchval", "e_countrycode"});

    public static final ActionType requestContact = new ActionType("request_contact", new String[]{"e_user"});

    public static final ActionType createGroupConversation =     new ActionType("create_group_conversation", new String[]{"e_groupname", "e_hidden", "e_participants", "e_type"});

    public static final ActionType changeDisplayName =     new ActionType("change_display_name", new String[]{"e_user","e_value"});

    public static final ActionType addConversation =  new ActionType("add_conversation", new String[]{"e_groupid", "e_type"});

    public static final ActionType addParticipants =  new ActionType("add_participants", new String[]{"e_groupid", "e_conversationid", "e_participants"});

    public static final ActionType leaveConversation =  new ActionType("leave_conversation", new String[]{"e_groupid", "e_conversationid"});

    public static final ActionType groupInfo =     new ActionType("group_info", new String[]{"e_groupid", "e_requestedinfo"});

    public static final ActionType contactPushSettings = new ActionType("contact_push_settings", new String[]{"e_user", "e_mute"});

    public static final ActionType markInvited = new ActionType("mark_invited", new String[]{"e_user"});

    /**
     * Built with an explicit empty array, unlike handshake or ping, so its parameterNames field is
     * a zero-length array and not null.
     */
    public static final ActionType unbind =    new ActionType("unbind", new String[0]);

    public static final ActionType joinDistributionList = new ActionType("join_distribution_list", new String[]{"e_groupid"});

    public static final ActionType leaveDistributionList = new ActionType("leave_distribution_list", new String[]{"e_groupid"});

    public static final ActionType handshake =  new ActionType("handshake");

    public static final ActionType auth =  new ActionType("auth", new String[]{"e_mechanism"});

    public static final ActionType challengeResponse =  new ActionType("challenge_response", new String[]{"e_response", "e_clientid"});

    public static final ActionType bind =  new ActionType("bind", new String[]{"e_protocol", "e_clientversion"});

    public static final ActionType challengeResponseBind =  new ActionType("challenge_response_bind", new String[]{"e_response", "e_clientid", "e_protocol", "e_clientversion"});

    public static final ActionType ack =  new ActionType("ack", new String[]{"e_msgseq"});

    public static final ActionType ping =  new ActionType("ping");

    public static final ActionType pushSettings =  new ActionType("push_settings");

    public static final ActionType createWidget =  new ActionType("create_widget", new String[]{"e_widget_id", "e_groupid", "e_widget_type"});

    public static final ActionType widgetNotification =  new ActionType("widget_notification", new String[]{"e_widget_network_id", "e_groupid"});

	public static final ActionType forwardContact =  new ActionType("forward_contact", new String[]{"e_user"});
    
    /** Parameter names of this type */
    private final String[] parameterNames;

    /** Instance name */
    private final String name;

    /** Instance counter */
    private static int instanceCount = 0;
    /**
     * Numbers the constants in declaration order, from 0 for sendMessage to 38 for forwardContact.
     * Each value is read from the static counter as that constant is built.
     */
    private final int ordinal = instanceCount++;

    /**
     * @param name type name
     * @param parameterNames parameter names, copied
     */
    protected ActionType(final java.lang.String name, final java.lang.String[] parameterNames) {
        this.name = name;

        // The array is copied, so later changes to the caller's array do not alter this type's
        // parameter names. A null argument stays null rather than becoming an empty array.
        if (parameterNames != null) {
            this.parameterNames = new String[parameterNames.length];
            System.arraycopy(parameterNames, 0, this.parameterNames, 0, this.parameterNames.length);
        } else {
            this.parameterNames = null;
        }
    }

    /**
     * @param name type name
     */
    protected ActionType(final java.lang.String name) {
        this(name, null);
    }

    /**
     * Get all parameter names
     *
     * @return enumeration of names
     */
    public final Enumeration getParameterNames() {
        // Enumerates the internal copy, not the caller's original array. For sendLocation that
        // copy holds e_user, e_lat, e_lng and e_msgid, in that order.
        return Enumerations.enumerationOf(parameterNames);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String toString() {
        // Returns the same wire name as getName, so printing a type shows, for example, typing.
        return name;
    }
}
