/*
 * Wraps a contact id, source and reason so that the chat activity's enqueueNewMessage runs with
 * them later, on whatever thread executes this Runnable.
 */
package com.ralnerex.android.xms.ui;

final class ChatCallbackRunnable implements Runnable {
    final ChatActivity chatActivity;
    final String contactId;
    final String source;
    final String reason;

    ChatCallbackRunnable(ChatActivity chatActivity, String controllingContactId, String sourceId, String reasonId) {
        this.chatActivity = chatActivity;
        this.contactId = controllingContactId;
        this.source = sourceId;
        this.reason = reasonId;
    }

    @Override
    public final void run() {
        chatActivity.enqueueNewMessage(contactId, source, reason);
    }
}
