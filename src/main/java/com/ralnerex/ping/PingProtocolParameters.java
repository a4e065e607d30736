/*
 * Collects the string keys used when building and reading ping requests and messages, grouped as
 * e_ action parameters, message-format fields, REST request fields and error keys, and event and
 * callback fields. The class is final with a private constructor, so it serves only as a namespace
 * for these compile-time constants, whose values are inlined into any code that reads them.
 */
package com.ralnerex.ping;

import com.ralnerex.sdk.ProtocolParameters;

public final class PingProtocolParameters extends ProtocolParameters {

    //ping formatting
    public static final String PARAM_E_MESSAGE = "e_message";
    /**
     * The e_ keys fill the required-parameter lists of PingActionFactory.ActionType; SEND_MESSAGE,
     * for one, requires e_message, e_user and e_msgid. Most match an EMF key with an e_ prefix
     * added, as e_msgid and msgid do, while e_mediaurl does not follow that pattern.
     */
    public static final String PARAM_E_USER = "e_user";
    public static final String PARAM_E_SEARCHVAL = "e_searchval";
    public static final String PARAM_E_COUNTRYCODE = "e_countrycode";
    public static final String PARAM_E_MSGID = "e_msgid";
    public static final String PARAM_E_MODE = "e_mode";
    public static final String PARAM_E_TTL = "e_ttl";
    public static final String PARAM_E_TYPE = "e_type";
    public static final String PARAM_E_MEDIA_URL = "e_mediaurl";
    public static final String PARAM_E_CONTENT_TYPE = "e_contenttype";
    public static final String PARAM_E_FILE_SIZE = "e_filesize";
    public static final String PARAM_E_TOPIC = "e_topic";
    public static final String PARAM_E_MSGIDS = "e_msgids";
    public static final String PARAM_E_HIDDEN = "e_hidden";
    public static final String PARAM_E_CONVERSATION_ID = "e_conversationid";

    /**
     * Group keys; no action type in PingActionFactory lists them as required.
     */
    public static final String PARAM_E_GROUP_ID = "e_groupid";
    public static final String PARAM_E_GROUP_NAME = "e_groupname";
    public static final String PARAM_E_PARTICIPANTS = "e_participants";
    public static final String PARAM_E_INITIAL_STATUS = "e_initialstatus";
    public static final String PARAM_E_TARGET_STATUS = "e_targetstatus";

    public static final String PARAM_E_IF_MODIFIED_SINCE = "e_ifmodifiedsince";

    //e message formatting
    public static final String EMF_PARAM_TYPE = "type";
    /**
     * These equal the e_ forms above without the prefix: contenttype and e_contenttype, filesize
     * and e_filesize.
     */
    public static final String EMF_PARAM_CONTENT_TYPE = "contenttype";
    public static final String EMF_PARAM_FILE_SIZE = "filesize";
    public static final String EMF_PARAM_URL = "url";

    //restful parameters
    public static final String RESTFUL_PARAM_CODE = "code";
    /**
     * REST keys are camelCase, unlike the lower-case and underscore forms used elsewhere in this
     * class; RESTFUL_PARAM_NAME holds name, the same text as EMF_PARAM_NAME.
     */
    public static final String RESTFUL_PARAM_CLIENT_SESSION_HASH = "clientSessionHash";
    public static final String RESTFUL_PARAM_TELEPHONE_NUMBER = "telephoneNumber";
    public static final String RESTFUL_PARAM_TELEPHONE_NUMBERS = "telephoneNumbers";
    public static final String RESTFUL_PARAM_INVITEE_NUMBERS = "inviteeTelephoneNumbers";
    public static final String RESTFUL_PARAM_INVITEE_FACEBOOK_ID = "inviteeFacebookIds";
    public static final String RESTFUL_PARAM_OLD_ACCOUNT_TOKEN = "oldAccountToken";
    public static final String RESTFUL_PARAM_VERIFICATION_CODE = "verificationCode";
    public static final String RESTFUL_PARAM_DEFAULT_REGION = "defaultRegion";
    public static final String RESTFUL_PARAM_FIRST_NAME = "firstName";
    public static final String RESTFUL_PARAM_LAST_NAME = "lastName";
    public static final String RESTFUL_PARAM_NAME = "name";
    public static final String RESTFUL_PARAM_FORCE_PURGE = "force";
    public static final String RESTFUL_PARAM_ADDRESSBOOK_DATA = "xmlAddressBook";

    /**
     * Both keys share the errorParameters: prefix, followed by an underscore-style field name.
     */
    public static final String RESTFUL_ERROR_PHONE_NUMBER = "errorParameters:phone_number";
    public static final String RESTFUL_ERROR_EXAMPLE_PHONE_NUMBER = "errorParameters:example_phone_number";

    // EMF protocol
    public static final String EMF_PARAM_FROM = "from";
    /**
     * EMF_PARAM_MSGID and EMF_PARAM_MSGIDS differ only by a trailing s, so a slip in one letter
     * silently picks the other key.
     */
    public static final String EMF_PARAM_TO = "to";
    public static final String EMF_PARAM_USER = "user";
    public static final String EMF_PARAM_MESSAGE = "message";
    public static final String EMF_PARAM_NAME = "name";
    public static final String EMF_PARAM_MODE = "mode";
    public static final String EMF_PARAM_BLOCKED = "blocked";
    public static final String EMF_PARAM_MSGID = "msgid";
    public static final String EMF_PARAM_MSGIDS = "msgids";
    public static final String EMF_PARAM_TOPIC = "topic";
    public static final String EMF_PARAM_UID = "uid";
    public static final String EMF_PARAM_DP_URL = "dp_url";
    public static final String EMF_PARAM_READ = "read";
    public static final String EMF_PARAM_TTL = "ttl";
    public static final String EMF_PARAM_TIMESTAMP = "timestamp";
    public static final String EMF_PARAM_REASON = "reason";
    public static final String EMF_PARAM_PHONE = "phone";
    public static final String EMF_PARAM_REGISTERED_NAME = "registered_name";
    public static final String EMF_PARAM_FACEBOOK_ID = "facebook_id";

    // Events
    /**
     * Callback parameters.
     */
    public static final String EMF_PARAM_SOURCE_NETWORK = "source_network";
    /**
     * Lower-case with underscores, the style used for most EMF keys here.
     */
    public static final String EMF_PARAM_OUT_OF_SYNC = "out_of_sync";

    /**
     * Suggested contact related callback and push message parameters.
     */
    public static final String EMF_PARAM_ORIGINAL_SENDER = "originalsender";
    /**
     * Matches PARAM_E_CONVERSATION_ID without its e_ prefix.
     */
    public static final String EMF_PARAM_CONVERSATION_ID = "conversationid";
    public static final String EMF_PARAM_USER_SUGGESTED_TO = "user_suggested_to";
    public static final String EMF_PARAM_USER_ADDED_TO = "user_added_to";
    public static final String EMF_PARAM_USER_ACCEPTED = "user_accepted";

    /**
     * Mapping of Server-to-Server parameter names to EMF parameter names.
     */
    public static final String EMF_PARAM_SUGGESTED_TO_USER = "suggested_to_user";
    /**
     * These differ from user_suggested_to and user_added_to only in word order, so each pair must
     * keep its own exact text.
     */
    public static final String EMF_PARAM_ADDED_TO_USER = "added_to_user";
    public static final String EMF_PARAM_CONTACT_REQUEST = "contact_request";
    public static final String EMF_PARAM_ACCOUNT_DELETED = "account_deleted";
    public static final String EMF_PARAM_PARTICIPANTS = "participants";
    public static final String EMF_PARAM_PUSH_DESTINATION = "pushdestination";

    /**
     * Private and empty, so no instance is ever created.
     */
    private PingProtocolParameters() {
    }
}
