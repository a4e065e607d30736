/*
 * Applies contact-list and presence stanzas to the contacts cached by the network controller and
 * emits ContactEvents for listeners. Add and suggestion codes go through applyContactUpdate, which
 * merges local-only fields from any cached contact into a freshly built one before storing it.
 * Update, remove, block, unblock, reject and restore codes work on a copy from findContactCopy and
 * store it with updateContact. Distribution-list joins and leaves also notify the credential
 * control and, when the pending client action matches, dispatch success events.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.OutputStreamCallback;
import com.ralnerex.sdk.events2.ContactMapper;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.util.Log2;

/**
 * Handler for contact events (adding, replacing or removing contacts from the contact list).
 */
public final class ContactMessageHandler implements OutputStreamCallback {

    private final Client client;

    public ContactMessageHandler(Client client) {
        this.client = client;
    }

    @Override
    public final void accept(Message2 msg) {
        Log2.debug("ContactMessageHandler", String.valueOf(msg));
        int msgType = msg.getType();
        // Codes 100 and 103 add a regular contact and code 101 adds a suggestion, all through
        // applyContactUpdate.
        if (msgType == EventCode.code100.getCode()) {
            applyContactUpdate(msg, false);
        } else if (msgType == EventCode.code101.getCode()) {
            applyContactUpdate(msg, true);
        } else if (msgType == EventCode.code102.getCode()) {
            // Contact updated
            Contact contact = findContactCopy(msg);
            if (contact != null) {
                ContactMapper.populateContact(contact, msg.getParameters());
                client.getNetworkController().updateContact(contact);
            }
        } else if (msgType == EventCode.code103.getCode()) {
            applyContactUpdate(msg, false);
        } else if (msgType == EventCode.code104.getCode()) {
            // Contact removed
            Contact contact = findContactCopy(msg);
            // A removal for an unknown contact still creates and stores one, so the DELETED flag
            // is recorded.
            if (contact == null) {
                contact = ContactMapper.createContact(false, msg.getParameters());
            } else {
                // keep the group chat's display name
                String contactName = contact.isGroupChat() ? (String) contact.getProperty(ContactProperty.DISPLAY_NAME) : null;
                // The group chat name is read before populateContact and written back afterwards,
                // overriding whatever populateContact set.
                ContactMapper.populateContact(contact, msg.getParameters());
                if (contactName != null) {
                    contact.setProperty(ContactProperty.DISPLAY_NAME, contactName);
                }
            }

            // mark as deleted contact in the cache
            contact.setProperty(ContactField.DELETED, Boolean.TRUE);
            client.getNetworkController().updateContact(contact);

            // For distribution lists, the leave is passed to the credential control with the
            // server time. LEAVE_DISTRIBUTION_LIST_SUCCESS is sent only when the stanza answers a
            // pending leaveDistributionList action found by its client id.
            if (contact.isDistributionList()) {
                client.getCredentialControl().handleDistributionListLeave(false, contact.getContactId(), client.getServerTime());
                Action account = client.getMessage(msg.getClientId());
                if (account != null && ActionType.leaveDistributionList.equals(account.getType())) {
                    client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.LEAVE_DISTRIBUTION_LIST_SUCCESS, contact));
                }
            }
        } else if (msgType == EventCode.code105.getCode()) {
            // Blocked
            Contact contact = findContactCopy(msg);
            if (contact != null) {
                contact.setProperty(ContactField.BLOCKED, Boolean.TRUE);
                client.getNetworkController().updateContact(contact);
            }
        } else if (msgType == EventCode.code106.getCode()) {
            // Unblocked
            Contact contact = findContactCopy(msg);
            if (contact != null) {
                contact.setProperty(ContactField.BLOCKED, Boolean.FALSE);
                client.getNetworkController().updateContact(contact);
            }
        } else if (msgType == EventCode.code107.getCode()) {
            // Rejected
            Contact contact = findContactCopy(msg);
            if (contact == null) {
                // A rejection of an unknown contact creates one as a suggestion (true) so that the
                // REJECTED flag can be stored.
                contact = ContactMapper.createContact(true, msg.getParameters());
            }
            if (contact != null) {
                contact.setProperty(ContactField.REJECTED, Boolean.TRUE);
                client.getNetworkController().updateContact(contact);
            }
        } else if (msgType == EventCode.code108.getCode()) {
            // Contact no longer deleted
            Contact contact = findContactCopy(msg);
            if (contact == null) {
                contact = ContactMapper.createContact(false, msg.getParameters());
            } else {
                ContactMapper.populateContact(contact, msg.getParameters());
            }
            contact.setProperty(ContactField.DELETED, Boolean.FALSE);
            client.getNetworkController().updateContact(contact);

        } else if (msgType == EventCode.code300.getCode()) {
            // Presence update
            Contact contact = client.getNetworkController().getContact(msg.getParameter("uid"));
            if (contact != null) {
                // A presence update changes only the model fields of the cached contact. It
                // notifies listeners instead of saving the contact, and unknown contacts are ignored.
                ContactMapper.populateModelFields(contact, msg.getParameters());
                client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_UPDATE, contact));
            }
        } else if (msgType == EventCode.code301.getCode()) {
            // Code 301 goes to client.postEvent with true; ErrorMessageHandler sends code 505 to
            // the same call with false.
            client.postEvent(true, msg.getParameters());

        } else if (msgType == EventCode.code317.getCode()) {
            // 2nd degree discovery completed

            client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.SECOND_DEGREE_SUGGESTIONS_COMPLETED, msg.getParameter("discovered_suggestions")));

        } else if (msgType == EventCode.code109.getCode()) {
            // Pending request received

            String from = msg.getParameter("message");
            client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_PENDING_REQUEST_RECEIVED, from));
        }
    }

    /**
     * Builds a contact from the stanza, merges local state from any cached contact with the same
     * id, stores it and schedules a favorites sync, then raises events. MUTED, FAVORITE and, for
     * group chats, GROUP_INFO come from the cached contact. A new, non-suggested, non-service,
     * non-group contact outside retrieval and without a pending request is reported as
     * CONTACT_AUTOADDED, and the method returns. Suggestions are announced only when reachable.
     */
    private void applyContactUpdate(Message2 msg, boolean isSuggestion) {
        Contact contact = ContactMapper.createContact(isSuggestion, msg.getParameters());
        Contact existingContact = client.getNetworkController().getContact(contact.getContactId());
        if (existingContact != null) {
            ContactMapper.copyFields(existingContact, contact, PresenceField.ALL);

            // keep the auto-add time unless the existing contact is enabled or pending
            if (!existingContact.isEnabled() && !existingContact.isPending()) {
                contact.setProperty(ContactField.AUTOADD_TIME, existingContact.getProperty(ContactField.AUTOADD_TIME));
            } else {
                // If the cached contact is enabled or pending, AUTOADD_TIME is reset to the
                // current time instead.
                contact.setProperty(ContactField.AUTOADD_TIME, Long.valueOf(System.currentTimeMillis()));
            }

            contact.setProperty(ContactField.MUTED, existingContact.getProperty(ContactField.MUTED));
            contact.setProperty(ContactField.FAVORITE, existingContact.getProperty(ContactField.FAVORITE));

            // maintain same group info
            if (contact.isGroupChat()) {
                contact.setProperty(ContactField.GROUP_INFO, existingContact.getProperty(ContactField.GROUP_INFO));
            }
        }

        // The merged contact is stored before any of the events below are dispatched.
        client.getNetworkController().updateContact(contact);

        client.getEventBus().getFavoriteContacts().scheduleSync();

        String clientId = msg.getClientId();
        // The pending client action for this stanza's client id decides which success events
        // apply. When there is none, it is null and those events are skipped.
        Action account = client.getMessage(clientId);

        if (contact.isDistributionList()) {
            client.getCredentialControl().handleDistributionListLeave(true, contact.getContactId(), client.getServerTime());
            if (account != null && ActionType.joinDistributionList.equals(account.getType())) {
                client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.JOIN_DISTRIBUTION_LIST_SUCCESS, contact));
            }
        } else {
            // group chats arriving while contacts are retrieved are kept as pending
            if (contact.isGroupChat() && !contact.isArchived() && account != null && ActionType.retrieveContacts.equals(account.getType())) {
                client.getCredentialControl().requestConversationInfo(contact);
            }

            // Client ids starting with "RETRI" count as contact retrieval and never produce an
            // auto-add event.
            if (!isSuggestion && !contact.isServiceAccount() && !contact.isGroupChat() && !client.getNetworkController().hasPendingRequest(msg.getClientId())) {
                String messageClientId = msg.getClientId();
                boolean isRetrieval = messageClientId != null && messageClientId.startsWith("RETRI");
                if (!isRetrieval && existingContact == null) {
                      // new contact was added automatically
                      contact.setProperty(ContactField.AUTOADD_TIME, Long.valueOf(System.currentTimeMillis()));
                      client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_AUTOADDED, contact));
                      return;
                }
            }

            if (isSuggestion) {
                // Unreachable suggestions are stored but raise no event.
                if (contact.isReachable()) {
                    client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_NEW_SUGGESTED, contact));
                }
            }
        }
    }

    /**
     * Looks up the uid parameter in the contact cache and returns a new Contact built from the
     * cached one, or null when the uid is not cached. Handlers change that new object and publish
     * it through updateContact.
     */
    private Contact findContactCopy(Message2 msg) {
        Contact existingContact = client.getNetworkController().getContact(msg.getParameter("uid"));
        return existingContact != null ? new Contact(existingContact) : null;
    }
}
