package com.ralnerex.sdk.model.store;

import com.ralnerex.sdk.model.ChatMessage;

/**
 * Rows of stored chat messages, read one at a time.
 */
public interface SessionProvider {

    boolean moveToNext();

    ChatMessage getChatMessage();

    void close();
}
