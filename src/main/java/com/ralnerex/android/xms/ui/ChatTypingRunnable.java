/*
 * Applies a contact event to the chat screen on the UI thread: typing-state events refresh the
 * shown presence, and every event sets the typing indicator.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;

final class ChatTypingRunnable implements Runnable {
    final ChatContactEventListener owner;
    final ContactEvent event;
    final Contact contact;

    ChatTypingRunnable(ChatContactEventListener chatcontacteventlistener, ContactEvent contactevent, Contact contact1)
    {
        owner = chatcontacteventlistener;
        this.event = contactevent;
        this.contact = contact1;
    }

    @Override
    public final void run()
    {
        boolean flag1; 
        if(this.event.getType() == ContactEvent.Type.CONTACT_TYPINGSTATE_CHANGED)
            flag1 = true;
        else
            flag1 = false;
        if(flag1)
        {
            Log2.debug(ChatActivity.TAG, "event.getType() == ContactEvent.Type.CONTACT_TYPINGSTATE_CHANGED");
            owner.activity.showContactPresence(this.contact);
        }
        ChatActivity activity = owner.activity;
        String s = owner.activity.contactId;
        // The indicator is set to the opposite of flag1: false for a typing-state change after
        // presence is shown, true for add or update events.
        activity.setTypingIndicator(s, !flag1);
    }
}
