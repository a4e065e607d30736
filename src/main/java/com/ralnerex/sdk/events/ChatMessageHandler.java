/*
 * Turns chat stanzas into stored chat messages and typing updates, branching on the stanza's event
 * code. Incoming and outgoing text, media, location, sticker and shared-contact messages are each
 * built into a ChatMessage or one of its subclasses and passed to
 * client.getCredentialControl().saveMessage. Read receipts update a stored message's status, and
 * typing notices start or stop a contact's typing timer. Incoming text, media and location
 * messages also clear the sender's typing state after saving. Timestamps and numeric fields go
 * through the private parse helpers, which log bad input and fall back instead of throwing.
 */
package com.ralnerex.sdk.events;

import android.location.Location;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.OutputStreamCallback;
import com.ralnerex.sdk.events2.LocationUtils;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ForwardedContact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.util.Log2;

/**
 * Handler for message stanzas.
 */
public final class ChatMessageHandler implements OutputStreamCallback {

    private static String TAG = "ChatMessageHandler";

    /**
     * Gives access to the message store (getCredentialControl), the contact cache and event
     * dispatch (getNetworkController), and the server time offset used by the typing and timestamp
     * code.
     */
    private final Client client;

    public ChatMessageHandler(Client client) {
        this.client = client;
    }

    /**
     * Dispatches on msg.getType() through one if-else chain, so each stanza is handled by at most
     * one branch. A type that matches no branch is ignored without logging.
     */
    @Override
    public final void accept(Message2 msg) {
        int msgType = msg.getType();
        if (msgType == EventCode.code200.getCode()) {
            String message = msg.getParameter("message");
            String from = msg.getParameter("from");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            // Only the exact string "1" counts as read, so null, "0" or any other value gives 0.
            int readStatus = "1".equals(msg.getParameter("read")) ? 1 : 0;

            ChatMessage chatMessage = new ChatMessage(message, timestamp, msgId, from, null, readStatus);
            // Push-delivered messages are also marked read, whatever the read parameter said.
            if (msg.isPush()) {
                chatMessage.markRead(true);
            }

            client.getCredentialControl().saveMessage(chatMessage);

            // stop typing state for sender
            clearTypingState(from);

        } else if (msgType == EventCode.code201.getCode()) {
            // outgoing chat message

            String message = msg.getParameter("message");
            String to = msg.getParameter("to");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            String conversationId = msg.getParameter("conversationid");

            // Outgoing messages have no sender and always start with read status 0. The recipient
            // goes in the fifth argument instead.
            ChatMessage chatMessage = new ChatMessage(message, timestamp, msgId, null, to, 0);
            if (conversationId != null) {
                // The conversation id is kept as the message note. Without one, no note is set.
                chatMessage.setNote(conversationId);
            }

            client.getCredentialControl().saveMessage(chatMessage);

        } else if (msgType == EventCode.code202.getCode() || msgType == EventCode.code204.getCode()) {
            // read receipts for one or several message ids

            String msgIdsValue = msg.getParameter("msgids");
            // A receipt carries either a comma-separated msgids list or a single msgid, and each
            // id is set to status 1. For msgids "a1,b2" this makes two updates, first for a1 and
            // then for b2.
            if (msgIdsValue == null) {
                String msgId = msg.getParameter("msgid");
                client.getCredentialControl().updateMessageStatus(msgId, 1);
            } else {
                String[] msgIds = msgIdsValue.split(",");
                for (String msgId : msgIds) {
                    client.getCredentialControl().updateMessageStatus(msgId, 1);
                }
            }

        } else if (msgType == EventCode.code203.getCode()) {
            String fromClientId = msg.getParameter("from");
            String mode = msg.getParameter("mode");
            // This default typing timeout applies when ttl is absent or not an integer.
            // Integer.parseInt throws NumberFormatException on null as well, so a missing ttl is
            // logged and ttl stays 30.
            int ttl = 30;
            try {
                String s = msg.getParameter("ttl");
                ttl = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                Log2.error(TAG, "Invalid ttl: " + msg.getParameter("ttl"), e);
            }
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            // Typing notices from senders not in the contact cache are dropped.
            Contact contact = client.getNetworkController().getContact(fromClientId);
            if (contact != null) {
                // Only mode "on" starts a timer from the stanza timestamp for ttl. Any other or
                // missing mode stops it with startTimer(0, 0), the same call clearTypingState
                // uses.
                if ("on".equals(mode)) {
                    contact.startTimer(timestamp, ttl);
                } else {
                    contact.startTimer(0, 0);
                }
                // The contact is marked active using the server time offset before listeners
                // receive CONTACT_TYPINGSTATE_CHANGED.
                PresenceUtil.markActive(contact, client.getServerTimeDiff());
                client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_TYPINGSTATE_CHANGED, contact));
            }

        } else if (msgType == EventCode.code210.getCode()) {
            // Incoming and outgoing files share the two helpers below. The second argument is
            // passed unchanged as the MediaChatMessage status: 1 for codes 210 and 211, 3 for 230
            // and 231.
            handleFileMessage(msg, 1);

        } else if (msgType == EventCode.code211.getCode()) {
            handleOutgoingFile(msg, 1);

        } else if (msgType == EventCode.code230.getCode()) {
            handleFileMessage(msg, 3);

        } else if (msgType == EventCode.code231.getCode()) {
            handleOutgoingFile(msg, 3);

        } else if (msgType == EventCode.code241.getCode()) {
            // outgoing location
            String message = msg.getParameter("message");
            String to = msg.getParameter("to");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            String conversationId = msg.getParameter("conversationid");
            // Both coordinates must parse for the message to be saved. createLocation receives
            // longitude before latitude.
            Double longitude = parseDoubleOrNull(msg.getParameter("lng"));
            Double latitude = parseDoubleOrNull(msg.getParameter("lat"));

            // A missing or non-numeric coordinate causes the whole stanza to be logged as invalid
            // and not saved.
            if (longitude != null && latitude != null) {
                Location location = LocationUtils.createLocation(longitude, latitude);

                LocationChatMessage chatMessage = new LocationChatMessage(message, timestamp, msgId, null, to, location, 0);
                if (conversationId != null) {
                    chatMessage.setNote(conversationId);
                }

                client.getCredentialControl().saveMessage(chatMessage);
            } else {
                Log2.logError(TAG, "Invalid location message " + msg.toString());
            }

        } else if (msgType == EventCode.code240.getCode()) {
            // incoming location
            String message = msg.getParameter("message");
            String from = msg.getParameter("from");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            boolean read = "1".equals(msg.getParameter("read"));
            Double longitude = parseDoubleOrNull(msg.getParameter("lng"));
            Double latitude = parseDoubleOrNull(msg.getParameter("lat"));


            if (longitude != null && latitude != null) {
                Location location = LocationUtils.createLocation(longitude, latitude);

                LocationChatMessage chatMessage = new LocationChatMessage(message, timestamp, msgId, from, null, location, read ? 1 : 0);
                if (msg.isPush()) {
                    chatMessage.markRead(true);
                }

                client.getCredentialControl().saveMessage(chatMessage);

                // stop typing state for sender
                clearTypingState(from);
            } else {
                // longitude or latitude missing or not a number
                Log2.logError(TAG, "Invalid location message " + msg.toString());
            }
        } else if(msgType == EventCode.code251.getCode()){
            // outgoing sticker
            String to = msg.getParameter("to");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            String conversationId = msg.getParameter("conversationid");
            String bundleId = msg.getParameter("bundle_id");
            String stickerId = msg.getParameter("sticker_id");
            Sticker sticker = new Sticker(bundleId, stickerId);
            // Stickers carry no text, so the message body is the empty string. The sticker is
            // identified by bundle_id and sticker_id.
            StickerChatMessage chatMessage = new StickerChatMessage("", timestamp, msgId, null, to, sticker, 0);
            if (conversationId != null) {
                chatMessage.setNote(conversationId);
            }

            client.getCredentialControl().saveMessage(chatMessage);
        } else if (msgType == EventCode.code250.getCode()) {
            // incoming sticker
            String from = msg.getParameter("from");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            String conversationId = msg.getParameter("conversationid");
            boolean read = "1".equals(msg.getParameter("read"));
            String bundleId = msg.getParameter("bundle_id");
            String stickerId = msg.getParameter("sticker_id");
            Sticker sticker = new Sticker(bundleId, stickerId);
            StickerChatMessage chatMessage = new StickerChatMessage("", timestamp, msgId, from, null, sticker, read ? 1 : 0);
            if  (msg.isPush()) {
                chatMessage.markRead(true);
            }
            if(conversationId != null) {
                chatMessage.setNote(conversationId);
            }
            client.getCredentialControl().saveMessage(chatMessage);
        }
        else if(msgType == EventCode.code290.getCode()) {
            // incoming new shared contact message
            String from = msg.getParameter("from");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            String conversationId = msg.getParameter("conversationid");
            boolean read = "1".equals(msg.getParameter("read"));
            String fcontact_uid = msg.getParameter("forwarded_contact_user");
            String fcontact_name = msg.getParameter("forwarded_contact_name");
            String fcontact_pin = msg.getParameter("forwarded_contact_pin");
            // The forwarded contact is built from the three forwarded_contact_* parameters as
            // given, with no checks on them.
            ForwardedContact contact = new ForwardedContact(fcontact_uid, fcontact_name, fcontact_pin);
            ForwardedContactChatMessage f_message = new ForwardedContactChatMessage("", timestamp, msgId, from, null, contact, read ? 1 : 0);
            if(conversationId != null) {
                f_message.setNote(conversationId);
            }

            if(msg.isPush()) {
                f_message.markRead(true);
            }
            if(conversationId != null) {
                f_message.setNote(conversationId);
            }

            client.getCredentialControl().saveMessage(f_message);
        }
        else if(msgType == EventCode.code291.getCode()) {
            // outgoing new shared contact message
            String to = msg.getParameter("to");
            String msgId = msg.getParameter("msgid");
            long timestamp = parseTimestamp(msg.getParameter("timestamp"));
            String conversationId = msg.getParameter("conversationid");
            String fcontact_uid = msg.getParameter("forwarded_contact_user");
            String fcontact_name = msg.getParameter("forwarded_contact_name");
            String fcontact_pin = msg.getParameter("forwarded_contact_pin");
            ForwardedContact contact = new ForwardedContact(fcontact_uid, fcontact_name, fcontact_pin);
            ForwardedContactChatMessage f_message = new ForwardedContactChatMessage("", timestamp, msgId, null, to, contact, 0);
            if(conversationId != null) {
                f_message.setNote(conversationId);
            }

            client.getCredentialControl().saveMessage(f_message);
        }

    }

    /**
     * Stops the contact's typing timer, marks it active and notifies listeners, the same steps as
     * a typing notice whose mode is not "on". Ids not in the contact cache cause no action.
     */
    private void clearTypingState(String contactId) {
        Contact contact = client.getNetworkController().getContact(contactId);
        if (contact != null) {
            contact.startTimer(0, 0);
            PresenceUtil.markActive(contact, client.getServerTimeDiff());
            client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_TYPINGSTATE_CHANGED, contact));
        }
    }

    /**
     * Builds and saves an incoming MediaChatMessage, then clears the sender's typing state. The
     * file size is set only when filesize parses as a long. For example, "2048" sets 2048, while
     * "2KB" or a missing value logs an error and leaves the size unset.
     */
    private void handleFileMessage(Message2 msg, int status) {
        String message = msg.getParameter("message");
        String from = msg.getParameter("from");
        String msgId = msg.getParameter("msgid");
        long timestamp = parseTimestamp(msg.getParameter("timestamp"));
        String fileUrl = msg.getParameter("url");
        String fileType = msg.getParameter("contenttype");
        Long fileSize = parseLongOrNull(msg.getParameter("filesize"));
        int readStatus = "1".equals(msg.getParameter("read")) ? 1 : 0;

        ChatMessage chatMessage = new MediaChatMessage(message, timestamp, msgId, from, null, status, fileUrl, fileType, readStatus);
        if (msg.isPush()) {
            chatMessage.markRead(true);
        }
        if (fileSize != null) {
            ((MediaChatMessage) chatMessage).setFileSize(fileSize);
        }

        client.getCredentialControl().saveMessage(chatMessage);

        // stop typing state for sender
        clearTypingState(from);
    }

    /**
     * This is the outgoing counterpart. It sets no sender, uses read status 0 and the conversation
     * id as note, and makes no typing-state change.
     */
    private void handleOutgoingFile(Message2 msg, int status) {
        String message = msg.getParameter("message");
        String to = msg.getParameter("to");
        String msgId = msg.getParameter("msgid");
        long timestamp = parseTimestamp(msg.getParameter("timestamp"));
        String fileUrl = msg.getParameter("url");
        String fileType = msg.getParameter("contenttype");
        Long fileSize = parseLongOrNull(msg.getParameter("filesize"));
        String conversationId = msg.getParameter("conversationid");

        ChatMessage chatMessage = new MediaChatMessage(message, timestamp, msgId, null, to, status, fileUrl, fileType, 0);
        if (fileSize != null) {
            ((MediaChatMessage) chatMessage).setFileSize(fileSize);
        }
        if (conversationId != null) {
            chatMessage.setNote(conversationId);
        }

        client.getCredentialControl().saveMessage(chatMessage);
    }

    /**
     * Returns the parsed timestamp. On a null or non-numeric value it logs the value and instead
     * estimates the server's current time as local time minus the server time offset. With local
     * time 1,000,000 and an offset of 2,500, the fallback is 997,500.
     */
    private long parseTimestamp(String timestamp) {
        long result;
        try {
            result = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            Log2.error(TAG, "Invalid timestamp: " + timestamp, e);
            result = System.currentTimeMillis() - client.getServerTimeDiff();
        }
        return result;
    }

    /**
     * Returns null for null or non-numeric input. Long.parseLong throws NumberFormatException on
     * null too, so a missing parameter is also logged as an error.
     */
    private static Long parseLongOrNull(String value) {
        Long result = null;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log2.error(TAG, "Invalid long value: " + value, e);
        }
        return result;
    }

    /**
     * The null check is needed because Double.parseDouble throws NullPointerException, not
     * NumberFormatException, on null. As a result, a missing value returns null silently and only
     * present but unparsable text is logged. For example, "12.5" gives 12.5 and "abc" gives null.
     */
    private static Double parseDoubleOrNull(String value) {
        Double result = null;
        if (value != null) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Log2.error(TAG, "Invalid double value: " + value, e);
            }
        }
        return result;
    }
}
