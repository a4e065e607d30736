/*
 * Updates the chat's contact status on the UI thread for a mute or favorite event, skipping the
 * update once the activity is finishing.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;

final class ChatContactUpdateRunnable implements Runnable {
    final ChatContactEventListener owner;
    final ContactEvent event;

    ChatContactUpdateRunnable(ChatContactEventListener chatcontacteventlistener, ContactEvent contactevent)
    {
        owner = chatcontacteventlistener;
        this.event = contactevent;
    }

    @Override
    public final void run()
    {
        // The cast holds because ChatContactEventListener posts this only when the event data is a
        // Contact.
        if(!owner.activity.isFinishing())
            owner.activity.updateContactStatus((Contact)this.event.getData());
    }
}
