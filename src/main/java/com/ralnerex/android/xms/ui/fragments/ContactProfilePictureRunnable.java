/*
 * Fetches a contact's large profile picture through the picture manager and stores the same bytes
 * under both the "large" and "small" keys.
 */
package com.ralnerex.android.xms.ui.fragments;

import java.io.IOException;

import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.util.Log2;

final class ContactProfilePictureRunnable implements Runnable {
    final ContactProfileFragment fragment;

    ContactProfilePictureRunnable(ContactProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
        	byte[] value = null;
        	final ProfilePictureManager manager = fragment.getPictureManager();
        	// Null bytes store nothing; an IOException from the fetch or a store is logged with
        	// the contact id and not rethrown.
        	if ((value = manager.getPictureBytes(fragment.contactId, "large")) != null) {
            	manager.storePicture(fragment.contactId, "large", value);
                manager.storePicture(fragment.contactId, "small", value);
        	}
        } catch (IOException e) {
            Log2.logError(ContactProfileFragment.TAG, "Failed to load profile picture for user " + fragment.contactId);
        }
    }
}
