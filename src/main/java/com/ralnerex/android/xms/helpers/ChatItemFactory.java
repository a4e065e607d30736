/*
 * Supplies a ChatMediaDataProvider for each media message of a chat screen, bound to the given
 * ChatActivity; other message types get null.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.sdk.control.MediaProviderFactory;
import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;

/**
 * Creates media data providers for media chat messages.
 */
public final class ChatItemFactory implements MediaProviderFactory {

    private final ChatActivity activity;

    public ChatItemFactory(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns null for non-media messages, so callers must handle it; each media call builds a new
     * provider, nothing is cached here.
     */
    @Override
    public final MediaCache getDataProvider(ChatMessage message) {
        MediaCache cache = null;
        if (message instanceof MediaChatMessage) {
            MediaChatMessage mediaMessage = (MediaChatMessage) message;
            cache = new ChatMediaDataProvider(activity, mediaMessage, false);

        }

        return cache;
    }
}
