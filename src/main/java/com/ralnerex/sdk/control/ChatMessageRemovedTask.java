/*
 * Runnable that deletes a message by id from the owner's store and, only when the store reports a
 * removal, dispatches a CHATMESSAGE_REMOVED event with a null payload.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;

final class ChatMessageRemovedTask implements Runnable {

    final ChatControl owner;

    final String messageId;

    ChatMessageRemovedTask(ChatControl owner, String messageId) {
        this.owner = owner;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        final boolean removed = owner.messageStore.deleteMessage(messageId);
        if (removed) {
            owner.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_REMOVED, null));
        }
    }

}
