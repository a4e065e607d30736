package com.ralnerex.sdk.model.store;

import com.ralnerex.sdk.model.Timestamped;

/**
 * Rows of a chat history: messages and chat info entries, read one at a time.
 */
public interface ProfileProvider {

    boolean moveToFirst();

    boolean moveToNext();

    Timestamped getChatEvent();

    void close();
}
