/*
 * Turns incoming group-conversation events into stored chat messages, group records and
 * participant updates. accept reads the event type and dispatches on it. Text, media, location,
 * sticker and forwarded-contact events each become a ChatMessage subclass passed to saveMessage,
 * while widget events become a WidgetChatMessage queued with addPendingMessage. The group-creation
 * event updates the group Contact and stores a GroupChat, the two participant events update
 * membership, and a widget-failure event is published as a WidgetEvent. Message branches call
 * requestGroupConversationInfo before building the message, and all timestamps go through one
 * parser that falls back to server time.
 */
package com.ralnerex.sdk.events;

import android.location.Location;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.OutputStreamCallback;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.sdk.events2.LocationUtils;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ForwardedContact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.Vector;

/**
 * Holds no state besides the client. An event whose type matches no branch in accept is only
 * logged.
 */
public final class GroupChatEventHandler implements OutputStreamCallback {
    private static String logTag;
    private final Client client;

    static {
        logTag = "GroupChatMessageHandler";
    }

    public GroupChatEventHandler(final Client client) {
        // The client supplies every collaborator used here: the credential, network, settings and
        // notification controls and the server clock.
        this.client = client;
    }

    @Override
    public final void accept(final Message2 event) {
        // Every event is logged before dispatch, including types no branch handles.
        Log2.debug(logTag, String.valueOf(event));
        final int type = event.getType();
        // Plain text message, saved as a ChatMessage whose sender is the from field and whose
        // recipient is null.
        if (type == EventCode.code205.getCode()) {
            final String text = event.getParameter("message");
            final String user_id = event.getParameter("from");
            final String message_id = event.getParameter("msgid");
            final String originalsender = event.getParameter("originalsender");
            final String conversationid = event.getParameter("conversationid");
            long time = this.parseTimestamp(event.getParameter("timestamp"));
            // Only the exact string "1" counts as read, so null, "0" or any other value gives a
            // read flag of 0.
            final boolean isRead = "1".equals(event.getParameter("read"));
            // Uses the from field, which the creation branch below treats as the group id.
            this.client.getCredentialControl().requestGroupConversationInfo(user_id);
            final ChatMessage message = new ChatMessage(text, time, message_id, user_id, null, isRead ? 1 : 0);
            // The conversation id is carried in the message note, which is how the saved message
            // is tied to its conversation.
            message.setNote(conversationid);
            // A pushed event is marked read whatever its read parameter says.
            if (event.isPush()) {
                message.markRead(true);
            }
            // Messages whose original sender is the current user keep no group original-sender id.
            if (!UserUtils.isCurrentUser(originalsender)) {
                message.setGroupOrigSenderId(originalsender);
            }
            this.client.getCredentialControl().saveMessage(message);
        }
        else if (type == EventCode.code215.getCode()) {
            // Both file event types share one builder and differ only in the media kind passed on,
            // 1 here and 3 below.
            this.handleFileMessage(event, 1);
        }
        else if (type == EventCode.code235.getCode()) {
            this.handleFileMessage(event, 3);
        }
        else if (type == EventCode.code600.getCode()) {
            // Group creation: makes sure a group Contact exists and points at this conversation,
            // then stores the GroupChat.
            final String topic = event.getParameter("topic");
            final String group_name = event.getParameter("group_name");
            final String groupId = event.getParameter("from");
            final String originalsender = event.getParameter("originalsender");
            final String conversationid = event.getParameter("conversationid");
            final String participants = event.getParameter("participants");
            long time = this.parseTimestamp(event.getParameter("timestamp"));
            final String cid = event.getParameter("cid");
            String convertToUserKey = originalsender;
            // The creator is stored under the current user's key rather than the raw
            // originalsender when the current user created the group.
            if (UserUtils.isCurrentUser(originalsender)) {
                convertToUserKey = UserUtils.getCurrentUserKey();
            }
            Contact groupContact = this.client.getNetworkController().getContact(groupId);
            // Only a contact not yet known gets its type, name and user id set. An existing
            // contact keeps its own values.
            if (groupContact == null) {
                groupContact = new Contact(false);
                groupContact.setProperty(ContactField.TYPE, "GROUP");
                // The topic is used as the name unless isBlank reports it blank. For example,
                // topic "" with group_name "Team" gives the display name "Team".
                groupContact.setProperty(ContactField.DISPLAY_NAME, StringUtils.isBlank(topic) ? group_name : topic);
                groupContact.setProperty(ContactField.USER_ID, groupId);
            }
            // Set for new and existing contacts alike, and saved through updateContact before the
            // GroupChat is stored.
            groupContact.setProperty(ContactField.LAST_CONVERSATION, conversationid);
            this.client.getNetworkController().updateContact(groupContact);
            final GroupChat groupChat = new GroupChat(GroupChat.Type.TOPIC, topic, conversationid, time, groupId, convertToUserKey);
            // Participants arrive comma-separated, so "a,b,c" gives three addParticipant calls.
            // When the parameter is missing, the group is stored with none.
            if (participants != null) {
                final String[] split = participants.split(",");
                for (int length = split.length, i = 0; i < length; ++i) {
                    groupChat.addParticipant(split[i]);
                }
                Log2.debug(GroupChatEventHandler.logTag, "Creating group conversation with following " + split.length + " participants: " + participants);
            }
            // The cid parameter travels with the group chat into storage.
            this.client.getCredentialControl().storeGroupChat(groupChat, cid);
        }
        else if (type == EventCode.code601.getCode()) {
            // Join and leave events share the same fields and differ only in the flag they pass to
            // the participant update.
            this.handleParticipantsJoined(event);
        }
        else if (type == EventCode.code602.getCode()) {
            this.handleParticipantsLeft(event);
        }
        else if (type == EventCode.code245.getCode()) {
            // Location message: saved only when both coordinates parse as numbers.
            final String text = event.getParameter("message");
            final String user_id = event.getParameter("from");
            final String originalsender = event.getParameter("originalsender");
            final String msgid = event.getParameter("msgid");
            final long time = this.parseTimestamp(event.getParameter("timestamp"));
            final String conversationid = event.getParameter("conversationid");
            final boolean isRead = "1".equals(event.getParameter("read"));
            // The longitude is read first and passed first to createLocation.
            final Double longitude = parseDouble(event.getParameter("lng"));
            final Double latitude = parseDouble(event.getParameter("lat"));
            // If either coordinate is missing or malformed, no group info is requested and nothing
            // is saved. The event is only logged as an error.
            if (longitude != null && latitude != null) {
                final Location location = LocationUtils.createLocation(longitude, latitude);
                this.client.getCredentialControl().requestGroupConversationInfo(user_id);
                final LocationChatMessage locationChatMessage = new LocationChatMessage(text, time, msgid, user_id, null, location, isRead ? 1 : 0);
                locationChatMessage.setNote(conversationid);
                if (event.isPush()) {
                    locationChatMessage.markRead(true);
                }
                if (!UserUtils.isCurrentUser(originalsender)) {
                    locationChatMessage.setGroupOrigSenderId(originalsender);
                }
                this.client.getCredentialControl().saveMessage(locationChatMessage);
            }
            else {
                Log2.logError(GroupChatEventHandler.logTag, "Invalid location message " + event.toString());
            }
        }
        else if (type == EventCode.code255.getCode()) {
            // Sticker message: its text is empty and its content is a Sticker built from the
            // bundle and sticker ids.
            final String user_id = event.getParameter("from");
            final String message_id = event.getParameter("msgid");
            final String originalsender = event.getParameter("originalsender");
            final String conversationid = event.getParameter("conversationid");
            final long time = this.parseTimestamp(event.getParameter("timestamp"));
            final String bundleId = event.getParameter("bundle_id");
            final String stickerId = event.getParameter("sticker_id");
            final boolean isRead = "1".equals(event.getParameter("read"));
            this.client.getCredentialControl().requestGroupConversationInfo(user_id);
            final ChatMessage message = new StickerChatMessage("", time, message_id, user_id, null, new Sticker(bundleId, stickerId), isRead ? 1 : 0);
            message.setNote(conversationid);
            if (event.isPush()) {
                message.markRead(true);
            }
            if (!UserUtils.isCurrentUser(originalsender)) {
                message.setGroupOrigSenderId(originalsender);
            }
            this.client.getCredentialControl().saveMessage(message);
        }
        else if (type == EventCode.code271.getCode() || type == EventCode.code275.getCode() || type == EventCode.code281.getCode() || type == EventCode.code285.getCode()) {
            final String user_id = event.getParameter("from");
            final String to_user_id = event.getParameter("to");
            final String originalsender = event.getParameter("originalsender");
            final String widgetId = event.getParameter("widget_id");
            final String network_id = event.getParameter("widget_network_id");
            final String type_name = event.getParameter("widget_type_name");
            final String widgetType = event.getParameter("widget_type");
            final String icon_url = event.getParameter("widget_icon_url");
            final String render_url = event.getParameter("widget_render_url");
            long time = this.parseTimestamp(event.getParameter("timestamp"));
            final String message_id = event.getParameter("msgid");
            event.getParameter("servermsgid");
            final boolean isRead = "1".equals(event.getParameter("read"));
            final String widgetMessage = event.getParameter("message");
            final String conversationid = event.getParameter("conversationid");
            WidgetChatMessage message = null;
            // Codes 271/281 describe widgets sent by this user, 275/285 widgets received from others
            if (type == EventCode.code271.getCode() || type == EventCode.code281.getCode()) {
                // For a sent widget, info is requested for the recipient and the widget is owned
                // by the recipient. The sender stays null, and there is no push-read or
                // original-sender handling.
                this.client.getCredentialControl().requestGroupConversationInfo(to_user_id);
                final Widget widget = new Widget(widgetId, network_id, widgetType, render_url, to_user_id, type_name, icon_url, widgetMessage);
                // Code 271 marks the widget as created and code 281 as updated.
                final boolean created = type == EventCode.code271.getCode();
                message = new WidgetChatMessage(widgetMessage, time, message_id, null, to_user_id, widget, isRead ? 1 : 0, created ? WidgetChatMessage.MessageType.CREATED : WidgetChatMessage.MessageType.UPDATED);
                message.setNote(conversationid);
            }
            else if (type == EventCode.code275.getCode() || type == EventCode.code285.getCode()) {
                // For a received widget, the sender owns the widget and the message gets the same
                // push-read and original-sender handling as the other message types.
                this.client.getCredentialControl().requestGroupConversationInfo(user_id);
                final Widget widget = new Widget(widgetId, network_id, widgetType, render_url, user_id, type_name, icon_url, widgetMessage);
                final int read = isRead ? 1 : 0;
                WidgetChatMessage.MessageType messageType;
                if (type == EventCode.code275.getCode()) {
                    messageType = WidgetChatMessage.MessageType.CREATED;
                }
                else {
                    messageType = WidgetChatMessage.MessageType.UPDATED;
                }
                message = new WidgetChatMessage(widgetMessage, time, message_id, user_id, null, widget, read, messageType);
                message.setNote(conversationid);
                if (event.isPush()) {
                    message.markRead(true);
                }
                if (!UserUtils.isCurrentUser(originalsender)) {
                    message.setGroupOrigSenderId(originalsender);
                }
            }
            // The outer condition admits only these four codes, so one of the two branches has
            // always built the message. The widget screens and the group wall wait for it as a
            // pending message.
            this.client.getCredentialControl().addPendingMessage(message);
        }
        else if (type == EventCode.code518.getCode()) {
            // A widget-failure event stores nothing. It is published through the settings control
            // with the widget id, the widget type and an exception derived from the event.
            this.client.getSettingsControl().publishEvent(new WidgetEvent(WidgetEvent.Type.CREATION_FAILURE, event.getParameter("widget_id"), event.getParameter("widget_type"), ProtocolExceptions.fromMessage(event)));
        }
        else if (type == EventCode.code295.getCode()) {
            // Forwarded contact message: its text is empty and its content is a ForwardedContact
            // made from the user, name and pin fields.
            final String user_id = event.getParameter("from");
            final String message_id = event.getParameter("msgid");
            final String originalsender = event.getParameter("originalsender");
            final String conversationid = event.getParameter("conversationid");
            final long time = this.parseTimestamp(event.getParameter("timestamp"));
            final boolean isRead = "1".equals(event.getParameter("read"));
            final String forwardedUser = event.getParameter("forwarded_contact_user");
            final String forwardedName = event.getParameter("forwarded_contact_name");
            final String forwardedPin = event.getParameter("forwarded_contact_pin");
            this.client.getCredentialControl().requestGroupConversationInfo(user_id);
            final ChatMessage message = new ForwardedContactChatMessage("", time, message_id, user_id, null, new ForwardedContact(forwardedUser, forwardedName, forwardedPin), isRead ? 1 : 0);
            message.setNote(conversationid);
            if (event.isPush()) {
                message.markRead(true);
            }
            if (!UserUtils.isCurrentUser(originalsender)) {
                message.setGroupOrigSenderId(originalsender);
            }
            this.client.getCredentialControl().saveMessage(message);
        }
    }

    // Falls back to the server time when the timestamp cannot be parsed
    private long parseTimestamp(final String str) {
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing timestamp
            // takes the fallback path as well. For example, "abc" is logged and getServerTime() is
            // returned.
            return Long.parseLong(str);
        }
        catch (NumberFormatException ex) {
            Log2.error(GroupChatEventHandler.logTag, "Invalid timestamp: " + str, ex);
            return this.client.getServerTime();
        }
    }

    /**
     * The from field is passed on as the conversation id and the conversationid field as the note.
     * The final true marks the listed participants as joined.
     */
    private void handleParticipantsJoined(final Message2 event) {
        final String conversationId = event.getParameter("from");
        final String originalSender = event.getParameter("originalsender");
        final String note = event.getParameter("conversationid");
        final String participants = event.getParameter("participants");
        final long timestamp = this.parseTimestamp(event.getParameter("timestamp"));
        String currentUserKey = originalSender;
        // Same substitution as in group creation: an event originated by the current user is
        // attributed to its user key.
        if (UserUtils.isCurrentUser(originalSender)) {
            currentUserKey = UserUtils.getCurrentUserKey();
        }
        final Vector<String> vector = new Vector<String>();
        // The participants are split on commas into the vector handed to the update. This assumes
        // the participants parameter is present.
        for (final String e : participants.split(",")) {
            vector.addElement(e);
        }
        this.client.getCredentialControl().updateGroupConversationParticipants(conversationId, note, currentUserKey, vector, timestamp, true);
    }

    /**
     * Mirror of handleParticipantsJoined that passes false, so the listed participants are
     * recorded as having left.
     */
    private void handleParticipantsLeft(final Message2 event) {
        final String conversationId = event.getParameter("from");
        final String originalSender = event.getParameter("originalsender");
        final String note = event.getParameter("conversationid");
        final String participants = event.getParameter("participants");
        final long timestamp = this.parseTimestamp(event.getParameter("timestamp"));
        String currentUserKey = originalSender;
        if (UserUtils.isCurrentUser(originalSender)) {
            currentUserKey = UserUtils.getCurrentUserKey();
        }
        final Vector<String> vector = new Vector<String>();
        for (final String e : participants.split(",")) {
            vector.addElement(e);
        }
        this.client.getCredentialControl().updateGroupConversationParticipants(conversationId, note, currentUserKey, vector, timestamp, false);
    }

    /**
     * Returns null for a missing value without logging, and null with an error log for an
     * unparsable one. For example, "12.5" gives 12.5.
     */
    private static Double parseDouble(final String str) {
        Double value = null;
        if (str != null) {
            try {
                value = Double.parseDouble(str);
            }
            catch (NumberFormatException ex) {
                Log2.error(GroupChatEventHandler.logTag, "Invalid double value: " + str, ex);
            }
        }
        return value;
    }

    /**
     * Builds and saves a media message. The n value is stored as its media kind next to the url
     * and content type.
     */
    private void handleFileMessage(final Message2 event, final int n) {
        final String text = event.getParameter("message");
        final String user_id = event.getParameter("from");
        final String message_id = event.getParameter("msgid");
        final String originalsender = event.getParameter("originalsender");
        final String conversationid = event.getParameter("conversationid");
        final long time = this.parseTimestamp(event.getParameter("timestamp"));
        final String url = event.getParameter("url");
        final String contenttype = event.getParameter("contenttype");
        // The file size is parsed up front but only applied after the other message fields are
        // set.
        final Long s = parseFileSize(event.getParameter("filesize"));
        final boolean b = "1".equals(event.getParameter("read"));
        // As in the other message branches, group info is requested for the from id before the
        // message is saved.
        this.client.getCredentialControl().requestGroupConversationInfo(user_id);
        final ChatMessage message = new MediaChatMessage(text, time, message_id, user_id, null, n, url, contenttype, b ? 1 : 0);
        message.setNote(conversationid);
        if (event.isPush()) {
            message.markRead(true);
        }
        if (!UserUtils.isCurrentUser(originalsender)) {
            message.setGroupOrigSenderId(originalsender);
        }
        // The cast holds because message was built as a MediaChatMessage. A missing or non-numeric
        // filesize leaves the size unset.
        if (s != null) {
            ((MediaChatMessage)message).setFileSize(s);
        }
        this.client.getCredentialControl().saveMessage(message);
    }

    /**
     * Unlike parseDouble, a null input also reaches the catch block, since Long.parseLong throws
     * NumberFormatException for it. Failures are logged at debug level and give null.
     */
    private static Long parseFileSize(final String str) {
        Long value;
        try {
            value = Long.parseLong(str);
        }
        catch (NumberFormatException ex) {
            value = null;
            Log2.debug(GroupChatEventHandler.logTag, "Invalid file size: " + str);
        }
        return value;
    }
}
