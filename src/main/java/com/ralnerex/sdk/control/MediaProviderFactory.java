/*
 * Declares one lookup that returns the MediaCache holding a given ChatMessage's media.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.sdk.model.ChatMessage;

public interface MediaProviderFactory {
    MediaCache getDataProvider(ChatMessage message);
}
