package com.ralnerex.android.persist;

import android.content.SharedPreferences;

import com.ralnerex.sdk.Client;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a two-way mapping between contact ids and their 8-character short ids. The logged-in
 * user's id is registered as soon as the session has one.
 */
public final class ContactIdShortener implements SharedPreferences.OnSharedPreferenceChangeListener {
    // shortContactId -> contactId
    private final Map<String, String> contactIdByShortId;
    // contactId -> shortContactId
    private final Map<String, String> shortIdByContactId;

    /**
     * Doubles as the lock for map updates, so both directions change together for readers that
     * also lock on it.
     */
    final DatabaseManager persistence;

    public ContactIdShortener(final DatabaseManager persistence, final Client client) {
        this.persistence = persistence;
        Log2.debug(DatabaseManager.TAG, "ContactIdShortener created!");

        // Concurrency level 1 fits here because writes are already serialized by the persistence
        // lock in addMapping.
        this.contactIdByShortId = new ConcurrentHashMap<>(16, 0.75f, 1);
        this.shortIdByContactId = new ConcurrentHashMap<>(16, 0.75f, 1);

        // If no user id is stored yet, the listener registers it later, when the "userId"
        // preference is written.
        final String loggedInUserId = client.getSession().getValue("userId");
        if (loggedInUserId == null) {
            client.getSession().registerListener(this);
        } else {
            registerUserId(loggedInUserId);
        }
    }

    /**
     * Length alone decides: any 8-character id counts as short and passes through unchanged. The
     * argument must not be null.
     */
    public static boolean isShortId(final String contactId) {
        return contactId.length() == 8;
    }

    /**
     * Compute a short contact id from a long contact id.
     *
     * @param contactId contact id
     * @return short contact id
     */
    public final String computeShortId(final String contactId) {
        if (isShortId(contactId)) {
            return contactId; // nothing to do
        }

        // Keyed by contact id (see addMapping), so a hit is the short id computed earlier for this
        // contact.
        String cachedShortId = shortIdByContactId.get(contactId);
        if (cachedShortId != null) {
            return cachedShortId;
        }
        // MAC keyed with the contact id, encoded and cut to 8 characters
        a.a.a.b.a_2 mac = new a.a.a.b.a_2(new a.a.a.a.b());
        mac.a(new a.a.a.c.a_2(ByteUtils.encodeString(contactId)));
        byte[] encoded = new byte[mac.a()];
        mac.a(encoded, 0);
        // The encoded MAC must be at least 8 characters or substring throws. The result has length
        // 8, so isShortId accepts it.
        String shortContactId = new String(ByteUtils.base64Encode(encoded)).substring(0, 8);

        // Caching both directions lets later calls skip the MAC and lets getContactId resolve it
        // back.
        addMapping(shortContactId, contactId);
        return shortContactId;
    }

    /**
     * Find the contact id for a short contact id, from the cache or the contact store.
     *
     * @param shortContactId short contact id
     * @return contact id, or null if none is known
     */
    public final String getContactId(final String shortContactId) {
        if (shortContactId == null) {
            return null;
        }

        String cachedContactId;
        synchronized (persistence) {
            cachedContactId = contactIdByShortId.get(shortContactId);
        }
        if (cachedContactId != null) {
            return cachedContactId;
        }

        // Assumes the network controller's contact store is a ContactStore. The cast throws
        // otherwise.
        String contactId = ((ContactStore) persistence.client.getNetworkController().getPersistence())
                .findContactIdByShortId(shortContactId);
        if (contactId != null) {
            // A store hit is cached so the next lookup stays in memory.
            addMapping(shortContactId, contactId);
            return contactId;
        }
        return null;
    }

    public final void addMapping(final String shortId, final String contactId) {
        synchronized (persistence) {
            contactIdByShortId.put(shortId, contactId);
            shortIdByContactId.put(contactId, shortId);
        }
    }

    /**
     * Maps the id even when computeShortId returns early, e.g. an 8-character id is mapped to
     * itself.
     */
    public final String registerShortId(final String contactId) {
        String shortId = computeShortId(contactId);
        addMapping(shortId, contactId);
        return shortId;
    }

    private void registerUserId(String loggedInUserId) {
        if (loggedInUserId != null) {
            // Only the part before '@' is mapped: "user@host" becomes "user". An '@' at index 0
            // leaves the id unchanged.
            int atIndex = loggedInUserId.indexOf('@');
            if (atIndex > 0) {
                loggedInUserId = loggedInUserId.substring(0, atIndex);
            }
            addMapping(computeShortId(loggedInUserId), loggedInUserId);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Other preference keys are ignored. A removed "userId" reads as null and registers
        // nothing.
        if ("userId".equals(key)) {
            String loggedInUserId = sharedPreferences.getString(key, null);
            registerUserId(loggedInUserId);
        }
    }

}
