package com.ralnerex.ping.control;

import com.ralnerex.sdk.io.MediaDataProvider;
import com.ralnerex.sdk.model.ChatMessage;

/**
 * Supplies the MediaDataProvider to use for a given chat message.
 */
public interface MediaDataProviderFactory {
    /**
     * Chooses the provider per message, so different messages may use different providers.
     */
    public MediaDataProvider getMediaDataProviderForMessage(ChatMessage chatMessage);
}
