/*
 * Watches the device contacts provider. On a change whose address book digest differs, it resets
 * and resyncs the digest and then notifies the listener. register is the only way to get an
 * instance: it builds the observer and registers it for the contacts lookup URI, descendants
 * included.
 */
package com.ralnerex.android.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import com.ralnerex.android.xms.helpers.AddressBookDigest;
import com.ralnerex.sdk.DigestChunker;

/**
 * Helper class that allows handling dynamic changes to the phonebook data.
 * The class dispatches callbacks to a parent callback listener, that can delegate actions wherever fit.
 */
public class PhonebookObserver extends ContentObserver {

    private static final String TAG = PhonebookObserver.class.getSimpleName();

    private final Context context;
    private final DigestChunker accountSettings;
    private final ContactsChangeListener listener;

    public static PhonebookObserver register(Context context, DigestChunker accountSettings,
                                             ContactsChangeListener listener) {
        PhonebookObserver observer = new PhonebookObserver(context, accountSettings, listener);
        observer.context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                true, observer);
        return observer;
    }

    private PhonebookObserver(Context context, DigestChunker accountSettings, ContactsChangeListener listener) {
        // With a null Handler, onChange is delivered on a binder thread rather than the main
        // thread, so the listener is called off the UI thread.
        super(null);
        this.context = context;
        this.accountSettings = accountSettings;
        this.listener = listener;
        // The fields are assigned before this check, but the throw keeps register from ever
        // registering a half-built observer.
        if (listener == null || context == null || accountSettings == null) {
            throw new IllegalArgumentException("Null parameters for phonebook observer");
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The digest check keeps unrelated notifications from starting a resync. The listener is
        // told only after the reset and sync calls have returned.
        if (AddressBookDigest.hasDigestChanged(accountSettings)) {
            AddressBookDigest.resetDigest();
            AddressBookDigest.syncAddressBook();
            listener.onContactsChanged();
        }
    }
}
