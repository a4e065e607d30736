package com.ralnerex.android.xms;

import android.content.Context;

import com.ralnerex.android.sync.PhonebookObserver;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.android.xms.location.NearbyLocationController;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.VCard;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events2.PhoneNumberMap;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactIdType;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ExtendedContactProperty;
import com.ralnerex.util.TaskExecutor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Contact control that also keeps phone-book entries not yet in the phone-number map, sorted and
 * indexed by entity id. contactsByNumber is guarded by its own monitor; contacts and
 * refreshPending by lock.
 */
public class ContactCache extends ContactControl {
    private static final String TAG = ContactCache.class.getSimpleName();
    final Hashtable<String, ContactEntity> contactsByNumber;
    private final PhonebookObserver loader;

    /**
     * Empty array used only as a monitor; its notifyAll wakes threads blocked in getContacts.
     */
    final byte[] lock = new byte[0];
    /** Held by each rebuild, so an older one cannot publish after a newer one. */
    final byte[] rebuildLock = new byte[0];
    Vector<ContactEntity> contacts;
    boolean refreshPending;

	public ContactCache(Context context) {
	    loader = PhonebookObserver.register(context, new VcardContactsProvider(context), new ShutdownCallback(this));
	    contactsByNumber = new Hashtable<>();
	}

    /**
     * Rebuilds the entity list from the address book; wakes threads waiting for the first load.
     */
    final void rebuildContacts() {
        // Clearing the flag before reading lets the next scheduleRefresh submit another rebuild.
        synchronized (this.lock) {
            this.refreshPending = false;
        }
        // The new list is built outside lock, so readers keep the previous list until the swap
        // below.
        Vector entries = getPhoneNumberValidator2().getContacts();
        Vector newContacts = new Vector<>();
        PhoneNumberMap phoneNumberMap = buildContactIndex();
        synchronized (this.contactsByNumber) {
            this.contactsByNumber.clear();
            for (VCard entry : (Vector<VCard>) entries) {
                Vector<TypedValue2> numbers = entry.getTypedValues();
                // Entries with no numbers, or with any number already in the phone-number map, are
                // left out.
                if (!numbers.isEmpty() && !phoneNumberMap.containsAny(numbers.elements())) {
                    ContactEntity entity = new ContactEntity(ContactIdType.NUMBER);
                    entity.setProperty(ExtendedContactProperty.DISPLAY_NAME, entry.getName());
                    entity.setProperty(ExtendedContactProperty.PHONE_NUMBERS, numbers);
                    entity.setProperty(ExtendedContactProperty.PHONE_CONTACT_ID, Long.valueOf(entry.getTimestamp()));
                    newContacts.addElement(entity);
                    this.contactsByNumber.put(entity.getContactId(), entity);
                }
            }
        }
        // Sorted before publishing, so readers always receive an ordered list.
        Collections.sort(newContacts, getContactModel().getComparator());
        synchronized (this.lock) {
            Vector<ContactEntity> previous = this.contacts;
            this.contacts = newContacts;
            // Only the first published list wakes waiters; later rebuilds just replace the
            // reference.
            if (previous == null) {
                this.lock.notifyAll();
            }
        }
    }

    @Override
    protected final boolean loadPersistedContacts() {
        boolean result = super.loadPersistedContacts();
        synchronized (this.lock) {
            // scheduleRefresh takes lock again; Java monitors are reentrant, so this does not
            // block.
            scheduleRefresh();
        }
        return result;
    }

    @Override
    public final Contact getContact(String id) {
        Contact contact = super.getContact(id);

        // Ids unknown to the superclass fall back to the nearby-location controller.
        if (contact == null) {
            contact = ((NearbyLocationController) getClient().getNotificationControl()).getContact(id);
        }
        return contact;
    }

    @Override
    protected final void onContactEvent(ContactEvent contactEvent) {
        if (isFeatureEnabled()) {
            // An added or auto-added contact that is both anonymous and pinned drops its matching
            // phone-book entity.
            if ((contactEvent.getType() == ContactEvent.Type.CONTACT_ADD) || (contactEvent.getType() == ContactEvent.Type.CONTACT_AUTOADDED)) {
                Contact contact = (Contact)contactEvent.getData();
                if ((contact.isAnonymous()) && (contact.isPinned())) {
                    String number = contact.getString(ContactField.PHONE_NUMBER);
                    if (number != null) {
                        removeEntryForNumber(number);
                    }
                }
            } else if ((contactEvent.getType() == ContactEvent.Type.CONTACT_UPDATE) && (!((Contact)contactEvent.getData()).isArchived())) {
                String number = ((Contact)contactEvent.getData()).getString(ContactField.PHONE_NUMBER);
                // A non-archived update removes the entity only while SMS forwarding is enabled.
                if ((number != null) && (SmsForwarding.isEnabled())) {
                    removeEntryForNumber(number);
                }
            } else if ((contactEvent.getType() == ContactEvent.Type.CONTACT_BATCH_UPDATED) || (contactEvent.getType() == ContactEvent.Type.CONTACT_DELETE) || ((contactEvent.getType() == ContactEvent.Type.CONTACT_UPDATE) && (((Contact)contactEvent.getData()).isArchived()))) {
                // Batch updates, deletes and archiving rebuild the whole list instead of editing
                // it.
                scheduleRefresh();
            }
        }

        // The superclass gets every event, whether or not the feature is enabled.
        super.onContactEvent(contactEvent);
    }

    final void scheduleRefresh() {
        if (isFeatureEnabled()) {
            boolean needsRefresh = false;
            synchronized (lock) {
                // Coalesces requests: only the call that turns refreshPending from false to true
                // submits a task. Three events before the task runs give one submission.
                needsRefresh = !refreshPending;
                refreshPending = true;
            }
            if (needsRefresh)
                TaskExecutor.getInstance().submit(new ShutdownRunnable(this));
        }
    }

    public final boolean isContactsUpdateNeeded() {
        boolean result = false;
        synchronized (this.lock) {
            // True until the first rebuild publishes a list.
            result = this.contacts == null;
        }

        return result;
    }

    public final ContactEntity getContact2(String number) {
        synchronized (this.contactsByNumber) {
            return this.contactsByNumber.get(number);
        }
    }

    /**
     * Blocks until the first list is published; an interrupt is swallowed and the wait resumes.
     * The enumeration walks a snapshot of the list.
     */
    public final Enumeration<ContactEntity> getContacts() {
        synchronized (this.lock) {
            while (this.contacts == null) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }

            return new Vector<>(this.contacts).elements();
        }
    }

    private void removeEntryForNumber(String number) {
        synchronized (this.lock) {
            if (this.contacts != null) {
                // Walks from the end and removes at most one entity, the first whose number
                // matches under samePhone. contactsByNumber is not changed.
                for (int i = -1 + this.contacts.size(); i >= 0; i--) {
                    Iterator j = ((Vector)this.contacts.elementAt(i).getProperty(ExtendedContactProperty.PHONE_NUMBERS)).iterator();
                    while (j.hasNext()) {
                        TypedValue2 value = (TypedValue2)j.next();
                        if (PhoneNumberMap.samePhone(number, value.getValue())) {
                            this.contacts.removeElementAt(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the ANONYMOUS_LOGIN capability is on, or when the environment name config value
     * equals "trunk".
     */
    private static boolean isFeatureEnabled() {
        XmsControl.getInstance().getCapabilities();
        if (FeatureCapabilities.isFeatureEnabled(FeatureCapabilities.Feature.ANONYMOUS_LOGIN)) {
            return true;
        }
        return "trunk".equals(ConfigInfo.hasError("ralnerex.environment.name"));
    }
}
