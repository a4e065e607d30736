/*
 * Adds a Facebook source of invitees to the shared invitation control. Facebook friends are listed
 * unless a visible contact already carries their Facebook id, and each listed friend is flagged if
 * already invited. The friend list is fetched once and kept in a field until clearCache resets it.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.fbconnect.FBConnectHelper;
import com.ralnerex.ping.ContactsProvider;
import com.ralnerex.ping.PingClient;
import com.ralnerex.ping.control.InvitationControl;
import com.ralnerex.ping.control.PingContactControl;
import com.ralnerex.ping.model.PingContactProperty;
import com.ralnerex.sdk.model.Contact;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Android extension of InvitationControl allowing to obtain Facebook friends.
 */
public class AndroidInvitationControl extends InvitationControl {
    /**
     * Cached friend list; null means not fetched yet or cleared.
     */
    private List<FBConnectHelper.FacebookFriend> facebookFriends;

    public AndroidInvitationControl(PingClient client, ContactsProvider contactsProvider, String serviceUrlsRegion) {
        super(client, contactsProvider, serviceUrlsRegion);
    }

    /**
     * Any type other than FACEBOOK falls back to the parent's contact invitees.
     */
    public Enumeration getContactInvitees(InvitationType invitationType) {
        if (invitationType==InvitationType.FACEBOOK) {
            return getContactInviteesFromFacebook();
        }
        return super.getContactInvitees();
    }

    @Override
    public synchronized void clearCache() {
        super.clearCache();
        // Dropping the cache makes the next Facebook lookup fetch friends again.
        facebookFriends=null;
    }

    /**
     * @return Facebook friends not yet known as visible contacts
     */
    private Enumeration<ContactInvitee> getContactInviteesFromFacebook() {
        // Collects the Facebook ids of visible contacts, skipping null or empty ones, so friends
        // already present as contacts are left out.
        Vector<Contact> contacts = ((PingContactControl) client.getContactControl()).getVisibleContacts();
        HashSet<String> existingContactFacebookId = new HashSet<String>();
        for (Contact c : contacts) {
            String facebookId = (String) c.getProperty(PingContactProperty.FACEBOOK_ID);
            if (facebookId != null && facebookId.length() > 0) {
                existingContactFacebookId.add(facebookId);
            }
        }

        // Already-invited entries are looked up by Facebook id under the FACEBOOK type's name.
        Hashtable<String, ?> alreadyInvited = loadAlreadyInvitedByPropertyName(InvitationType.FACEBOOK.name());
        if (facebookFriends == null) {
            facebookFriends = FBConnectHelper.getFacebookFriends();
        }
        Vector<ContactInvitee> contactInvitees = new Vector<ContactInvitee>();
        // Each remaining friend becomes an invitee with name, Facebook id and an explicit TRUE or
        // FALSE already-invited flag.
        for (FBConnectHelper.FacebookFriend facebookFriend : facebookFriends) {
            if (!existingContactFacebookId.contains(facebookFriend.getId())) {
                ContactInvitee ci = new ContactInvitee();
                ci.setProperty(ContactInvitee.Property.DISPLAY_NAME, facebookFriend.getName());
                ci.setProperty(ContactInvitee.Property.FACEBOOK_ID, facebookFriend.getId());
                ci.setProperty(ContactInvitee.Property.ALREADY_INVITED, alreadyInvited.containsKey(facebookFriend.getId()) ? Boolean.TRUE : Boolean.FALSE);
                contactInvitees.add(ci);
            }
        }

        return contactInvitees.elements();
    }
}
