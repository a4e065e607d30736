package com.ralnerex.sdk.model.persist;

import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.io.PersistenceHelper;
import com.ralnerex.sdk.io.PersistenceHelperFactory;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A helper class that encapsulates ContactControl's capability to add/update or remove
 * a contact list to /from the persistence store.
 *
 */
public class PersistentContactControl extends ContactControl {

    private static final String TAG = "PersistentContactControl";
    
    private static final String CONTACTS
            = "com.ralnerex.sdk.model.persist.PersistentContactControl.CONTACTS";
    /**
     * dirty means the in-memory list differs from the store. noFile means the stored contacts file
     * has been deleted or was never found.
     */
    private volatile boolean dirty;
    private volatile boolean noFile;
    /**
     * This converter is used to convert to/from a persisted contact.
     */
    private final PersistenceHelper.PersistableObjectConverter converter;
    /**
     * An instance of PersistentHelper that is used to update or remove
     * contact information from persistent store.
     */
    private PersistenceHelper persistenceHelper;

    /**
     * Creates a new PersistentContactControl instance.
     * The converter is used to convert a contact to/from PersistableObject.
     *
     * @param converter is the converter used to convert contacts to PersistableObjects and vice versa
     */
    public PersistentContactControl(PersistenceHelper.PersistableObjectConverter converter) {
        this.converter = converter;
        persistenceHelper = PersistenceHelperFactory.getPersistanceHelper();
    }

    /**
     * Will update or add contact in to contact list.
     *
     * @param contact is the contact to add/update
     */
    public void addOrUpdate(Contact contact) {
        addOrUpdate(contact, false, false);
    }

    /**
     * Updates a contact.
     * For low priority changes like sequence number. No need to rewrite whole contact file
     *
     * @param contact the contact to update
     */
    public void updateLowPrio(Contact contact) {
        addOrUpdate(contact, false, true);
    }

    /**
     * Will update or add contact in to contact list.
     *
     * @param contact is the contact to add/update
     * @param fromFile set if it comes from file
     * @param lowPrioChange set if either fromFile or only low prio change
     */
    protected void addOrUpdate(Contact contact, boolean fromFile, boolean lowPrioChange) {
        if (!fromFile) {
            // Contacts loaded from the file already match the store, so they must not mark the
            // list dirty.
            markAsDirty(lowPrioChange);
        }
        super.addOrUpdate(contact);
    }

    /**
     * Deletes a contact.
     *
     * @param contact the contact to remove
     */
    public void remove(Contact contact) {
        markAsDirty(false);
        super.remove(contact);
    }

    /**
     * Will persist dirty contacts if any.
     * Use this method for a final write before closing down.
     * Should be called in Midlet.destroyApp
     */
    public void persist() {
        if (dirty) {
            syncToFile();
        }
    }

    /**
     * Will flag this instance as dirty.
     * Calling persist will write out the complete contact list to persistent store.
     */
    private void markAsDirty(boolean lowPrioChangesOnly) {
        // Only persist() or syncToFile() writes the file; this flag just records that a write is
        // due.
        dirty = true;
        // On the first full change, the stale file is deleted so a stop before persist() cannot
        // reload an outdated list. noFile prevents repeated deletes. Low-priority changes keep the
        // old file and are written only on the next sync.
        if (!noFile && !lowPrioChangesOnly) {
            persistenceHelper.delete(CONTACTS);
            noFile = true;
        }
    }

    /**
     * Will remove all contact from contact list.
     */
    public void clear() {
        markAsDirty(false);
        super.clear();
    }

    /**
     * Updates the internal contact list with data from persistence store.
     * It is used to load contacts from file during startup.
     * 
     * @return Whether the persisted contact list has been loaded into the control
     */
    public boolean syncFromFile() {
        // Assumes a file exists until the load says otherwise. An empty or unreadable file still
        // leaves noFile false.
        noFile = false;
        try {
            byte[] data = persistenceHelper.load(CONTACTS);
            if (data == null) {
                Log.d(TAG, "No contacts file available");
                noFile = true;
                return false;
            }
            Vector persistedObjects = persistenceHelper.getPersistenceSerializer().deserialize(data, converter);
            if (persistedObjects == null || persistedObjects.size() == 0) {
                Log.d(TAG, "No contacts in contacts file");
                return false;
            }
            // Insert the contacts one by one without resetting the contact control.
            for (Enumeration e = persistedObjects.elements(); e.hasMoreElements(); ) {
                Contact contact = (Contact) e.nextElement();
                // fromFile skips markAsDirty, so loading does not delete the file being read.
                addOrUpdate(contact, true, true);
            }
            Log.d(TAG, "Loaded " + persistedObjects.size() + " contacts from file.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not load contacts from file: " + e, e);
            return false;
        }
    }

    /**
     * Persists the contacts in internal contact list to persistent store.
     */
    public void syncToFile() {
        Log.d(TAG, "Writing contacts to file");
        // Cleared before serializing, so changes made during the write set it again. If serialize
        // returns null, nothing is saved and noFile keeps its value.
        dirty = false;
        Vector allContacts = getContacts().allContacts();
        byte[] persistenceData = persistenceHelper.getPersistenceSerializer().serialize(allContacts, converter);
        if (persistenceData != null) {
            persistenceHelper.save(CONTACTS, persistenceData);
            noFile = false;
        }
    }
}
