package com.ralnerex.sdk.model.persist;

import com.ralnerex.sdk.model.Chat;

/**
 * Defines an interface for persistent chats.
 */
public interface ChatCursor extends Cursor {

    /**
     * Returns the current chat in the cursor
     * @return ref to chat
     */
    public Chat getChat();
}
