/*
 * Reacts to discovery events: any positive added-contact count queues an address book upload, and
 * discoveries from Google also show a toast with the count or a no-contacts message.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.sdk.control.ClientEventListener;
import com.ralnerex.sdk.events.ClientEvent;
import com.ralnerex.sdk.events.DiscoveryEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.NetworkSource;

final class ContactDiscoveryListener implements ClientEventListener {

    final ContactEventHandler contactHandler;

    ContactDiscoveryListener(ContactEventHandler contactHandler) {
        this.contactHandler = contactHandler;
    }

    @Override
    public final void onEvent(ClientEvent ev) {
        if (ev instanceof DiscoveryEvent) {
            DiscoveryEvent dev = (DiscoveryEvent) ev;

            // For example "12" gives 12, an upload and a count toast; null or "abc" gives 0, no
            // upload, and for Google the no-contacts toast.
            int c = parseCount(dev);
            if (c > 0) {
                AddressBookDigest.uploadAddressBook();
            }

            // Only notify the added contacts count for Google networks.
            if (NetworkSource.GOOGLE.equals(dev.getSourceNetwork())) {
                if (c > 0) {
                    AndroidUtils.showToast(contactHandler.context, contactHandler.context.getString(R.string.read_addressbook_complete, c));
                } else {
                    AndroidUtils.showToast(contactHandler.context, R.string.read_no_contacts);
                }
            }
        }
    }

    /**
     * Any parse failure, including a null value, yields 0 instead of propagating.
     */
    private static int parseCount(DiscoveryEvent ev) {
        int count = 0;
        try {
            count = Integer.parseInt(ev.getAddedToUser());
        } catch (Exception ex) {
            // not a number: count stays 0
        }
        return count;
    }
}
