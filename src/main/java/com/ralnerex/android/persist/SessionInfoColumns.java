/*
 * Holds the contacts_session_info column names, built from SDK field names lowercased with
 * Locale.US so the names do not depend on the device locale.
 */
package com.ralnerex.android.persist;

import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.PresenceField;

import java.util.Locale;

/**
 * PersistDatabaseHelper uses these both to create the table and to copy rows into it during an
 * upgrade.
 */
public final class SessionInfoColumns {
    public static final String sessionContactIdColumn = ContactField.USER_ID.getName().toLowerCase(Locale.US);
    public static final String booleanColumnOne = PresenceField.PUSH_ENABLED.getName().toLowerCase(Locale.US);
    public static final String booleanColumnTwo = PresenceField.CONNECTED.getName().toLowerCase(Locale.US);
    public static final String integerColumnOne = PresenceField.LAST_UPDATED.getName().toLowerCase(Locale.US);
    public static final String integerColumnTwo = PresenceField.LAST_SEEN.getName().toLowerCase(Locale.US);
    public static final String integerColumnThree = PresenceField.CAPABILITIES.getName().toLowerCase(Locale.US);
    public static final String booleanColumnThree = PresenceField.ACTIVE.getName().toLowerCase(Locale.US);
}
