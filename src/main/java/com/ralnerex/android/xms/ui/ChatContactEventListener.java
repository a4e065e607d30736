/*
 * Filters contact events down to those that concern the open chat and forwards them to the UI
 * thread. Add, update and typing-state events refresh presence and the typing indicator through
 * ChatTypingRunnable. Mute and favorite changes refresh the status through
 * ChatContactUpdateRunnable.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.PresenceUtil;

/**
 * Listens for contact events concerning the contact of the open chat and
 * updates the chat screen accordingly.
 */
final class ChatContactEventListener implements ContactEventListener {
    final ChatActivity activity;

    ChatContactEventListener(ChatActivity chatactivity)
    {
        activity = chatactivity;
    }

    @Override
    public final void onEvent(ContactEvent contactevent)
    {
        ContactEvent.Type type = contactevent.getType();
        // Add, update and typing-state events pass while initialLoad is set, when the data is
        // null, or when the data is the chat's contact id as a String or a Contact with that id.
        if((type == ContactEvent.Type.CONTACT_UPDATE || type == ContactEvent.Type.CONTACT_ADD || type == ContactEvent.Type.CONTACT_TYPINGSTATE_CHANGED) && (activity.initialLoad || contactevent.getData() == null || ((contactevent.getData() instanceof String) && contactevent.getData().equals(activity.contactId)) || ((contactevent.getData() instanceof Contact) && ((Contact)contactevent.getData()).getContactId().equals(activity.contactId))))
        {
            Contact contact = activity.getContact();
            if(contact != null)
            {
                // Any running typing notification is stopped before the refreshed state is posted
                // to the UI thread.
                activity.stopTypingNotification(false);
                activity.runOnUiThread(new ChatTypingRunnable(this, contactevent, contact));
                // A typing-state change from a contact not active within the server time
                // difference triggers a fresh contact request, so stale presence is reloaded.
                if(type == ContactEvent.Type.CONTACT_TYPINGSTATE_CHANGED && !PresenceUtil.isActiveWithin(contact, XmsControl.getInstance().getClient().getServerTimeDiff()))
                {
                    XmsControl.getInstance().getClient().getNetworkController().requestContactUpdate(contact);
                }
            }
        } else
        if((type == ContactEvent.Type.CONTACT_MUTED || type == ContactEvent.Type.CONTACT_UNMUTED || type == ContactEvent.Type.CONTACT_FAVORITED || type == ContactEvent.Type.CONTACT_UNFAVORITED) && (contactevent.getData() instanceof Contact) && ((Contact)contactevent.getData()).getContactId().equals(activity.contactId))
            activity.runOnUiThread(new ChatContactUpdateRunnable(this, contactevent));
    }
}
