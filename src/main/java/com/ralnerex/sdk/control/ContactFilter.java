/*
 * Accepts a contact only if it is regular, not a group chat, not SMS, and pinned or not anonymous;
 * when requireOnline is set it must also not be offline.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.events2.Filter2;

/**
 * Filter for contacts.
 */
final class ContactFilter implements Filter2 {

    final ContactControl control;
    final boolean requireOnline;

    ContactFilter(ContactControl parent, boolean isOnlineOnly) {
        this.control = parent;
        this.requireOnline = isOnlineOnly;
    }

    @Override
    public boolean accepts(Object object) {
        Contact c = (Contact) object;
        return (!requireOnline || !c.isOffline()) &&
                c.isRegular() && !c.isGroupChat()
                && (c.isPinned() || !c.isAnonymous())
                && !c.isSms();
    }
}
