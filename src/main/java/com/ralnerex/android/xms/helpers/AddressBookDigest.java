/*
 * Tracks whether the address book changed by comparing a chunker's latest digest with the one
 * saved in ClientSession, and queues the sync and upload jobs on the shared TaskExecutor.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.DigestChunker;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

/**
 * Address book digest and sync helpers.
 */
public class AddressBookDigest {

    static final String TAG = AddressBookDigest.class.getSimpleName();

    private AddressBookDigest() {
    }

    /**
     * Clearing the stored value makes the next hasDigestChanged return true, because a non-null
     * digest never equals null.
     */
    public static void resetDigest() {
        Log2.debug(TAG, "Resetting the Address Book digest...");
        ClientSession.putString("com.ralnerex.sdk.Client.ADDRESSBOOK_DIGEST", null);
    }

    public static boolean hasDigestChanged(DigestChunker chunker) {
        // enumerateChunks runs first so that getLastDigest reflects the current address book.
        chunker.enumerateChunks();

        // Compare with the previously saved digest. If these are different, address book has changed.
        String digest = chunker.getLastDigest();
        String previousDigest = ClientSession.getString("com.ralnerex.sdk.Client.ADDRESSBOOK_DIGEST");

        Log2.debug(TAG, "Digest: " + digest + " - " + previousDigest);

        return !digest.equals(previousDigest);
    }

    /**
     * Returns at once; the sync runs later on the executor.
     */
    public static void syncAddressBook() {
        TaskExecutor.getInstance().submit(new ClientSyncRunnable());
    }

    public static void uploadAddressBook() {
        TaskExecutor.getInstance().submit(new AccountsSyncRunnable());
    }
}
