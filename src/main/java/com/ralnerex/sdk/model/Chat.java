/*
 * Holds a conversation's participant ids, its latest message and its unread count. The setters
 * reject null or negative input.
 */
package com.ralnerex.sdk.model;

import java.util.Enumeration;
import java.util.Vector;

public class Chat {

    /**
     * The same id can appear twice, since addParticipant does not check for duplicates.
     */
    private final Vector participants = new Vector(1);
    private ChatMessage lastChatMessage = null;
    private int unreadMessages = 0;

    public Chat() {

        // empty.

    }

    public void addParticipant(final String id) {

        if (id == null) {

            throw new IllegalArgumentException("contact cannot be null");

        }

        participants.addElement(id);

    }

    public void setLastChatMessage(final ChatMessage chatMessage) {

        if (chatMessage == null) {

            throw new IllegalArgumentException("message cannot be null");

        }

        this.lastChatMessage = chatMessage;

    }

    /**
     * Zero is allowed, so it can be used to reset the count.
     */
    public void setUnreadMessagesNumber(final int unreadMessages) {

        if (unreadMessages < 0) {

            throw new IllegalArgumentException("unread messages number cannot be negative");

        }

        this.unreadMessages = unreadMessages;

    }

    /**
     * Matching uses equals on the stored id strings.
     */
    public boolean contains(final String contactId) {

        return participants.contains(contactId);

    }

    /**
     * The enumeration walks the live participant list, so adding during iteration affects it.
     */
    public Enumeration participantsElements() {

        return participants.elements();

    }

    public ChatMessage getLastChatMessage() {

        return lastChatMessage;

    }

    public int getUnreadMessagesNumber() {

        return unreadMessages;

    }

}
