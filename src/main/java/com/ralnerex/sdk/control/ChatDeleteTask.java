/*
 * Runnable that deletes one message by id from the owning ChatControl's store; the store's return
 * value is ignored and no event follows.
 */
package com.ralnerex.sdk.control;

final class ChatDeleteTask implements Runnable {

    final ChatControl owner;

    final String messageId;

    ChatDeleteTask(ChatControl owner, String messageId) {
        this.owner = owner;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        owner.messageStore.deleteMessage(messageId);
    }

}
