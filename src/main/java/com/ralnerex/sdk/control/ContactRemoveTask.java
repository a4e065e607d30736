/*
 * Runnable that deletes the stored conversation for one contact id from the owning ChatControl's
 * message store, ignoring the result.
 */
package com.ralnerex.sdk.control;

final class ContactRemoveTask implements Runnable {

    final ChatControl owner;

    final String contactId;

    ContactRemoveTask(ChatControl owner, String contactId) {
        this.owner = owner;
        this.contactId = contactId;
    }

    @Override
    public final void run() {
        owner.messageStore.deleteConversation(contactId);
    }

}
