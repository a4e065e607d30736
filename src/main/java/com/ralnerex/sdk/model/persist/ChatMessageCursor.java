package com.ralnerex.sdk.model.persist;

import com.ralnerex.sdk.model.ChatMessage;

/**
 * Defines an interface for persistent chat messages.
 */
public interface ChatMessageCursor extends Cursor {

    /**
     * Returns the current message in the cursor
     * @return ref to message
     */
    public ChatMessage getChatMessage();
}
