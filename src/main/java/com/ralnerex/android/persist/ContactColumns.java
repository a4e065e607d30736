/*
 * Holds the column names of the contacts table, each the name of a ContactField lowercased with
 * Locale.US when the class initializes. ContactStore lowercases the keys of its column maps the
 * same way, so a constant here and the map key for the same field compare equal. Using a fixed
 * locale keeps the names the same whatever the device's default locale is.
 */
package com.ralnerex.android.persist;

import com.ralnerex.sdk.model.ContactField;

import java.util.Locale;

/**
 * Column names derived from the ContactField names, lowercased once so that
 * these values are calculated only once.
 */
public final class ContactColumns {
    /**
     * The contact id column takes its name from the USER_ID field. Lookups, updates and the join
     * in DatabaseManager all match contacts by this column.
     */
    public static final String CONTACT_ID = ContactField.USER_ID.getName().toLowerCase(Locale.US);
    public static final String PHONE_NUMBER = ContactField.PHONE_NUMBER.getName().toLowerCase(Locale.US);
    public static final String FACEBOOK_ID = ContactField.FACEBOOK_ID.getName().toLowerCase(Locale.US);
    public static final String PICTURE_URL = ContactField.PICTURE_URL.getName().toLowerCase(Locale.US);
    public static final String BLOCKED = ContactField.BLOCKED.getName().toLowerCase(Locale.US);
    public static final String DELETED = ContactField.DELETED.getName().toLowerCase(Locale.US);
    public static final String MUTED = ContactField.MUTED.getName().toLowerCase(Locale.US);
    public static final String ACC_DELETED = ContactField.ACC_DELETED.getName().toLowerCase(Locale.US);
    public static final String REJECTED = ContactField.REJECTED.getName().toLowerCase(Locale.US);

    /**
     * Named after the SUGGESTED field. ContactCursorEnumeration reads this column as the pending
     * or suggestion flag given to the Contact constructor, and skips it when it copies the other
     * columns.
     */
    public static final String flagColumn = ContactField.SUGGESTED.getName().toLowerCase(Locale.US);
    public static final String AUTOADD_TIME = ContactField.AUTOADD_TIME.getName().toLowerCase(Locale.US);
    public static final String OUT_OF_SYNC = ContactField.OUT_OF_SYNC.getName().toLowerCase(Locale.US);
    public static final String REQUEST = ContactField.REQUEST.getName().toLowerCase(Locale.US);
    public static final String TYPE = ContactField.TYPE.getName().toLowerCase(Locale.US);
    public static final String LAST_CONVERSATION = ContactField.LAST_CONVERSATION.getName().toLowerCase(Locale.US);
    public static final String SUGGESTED_SECOND_DEGREE = ContactField.SUGGESTED_SECOND_DEGREE.getName().toLowerCase(Locale.US);
    public static final String SUGGESTION_INFO = ContactField.SUGGESTION_INFO.getName().toLowerCase(Locale.US);
    public static final String INVITED = ContactField.INVITED.getName().toLowerCase(Locale.US);
    public static final String URL = ContactField.URL.getName().toLowerCase(Locale.US);
    public static final String FAVORITE = ContactField.FAVORITE.getName().toLowerCase(Locale.US);
    public static final String DISPLAY_NAME = ContactField.DISPLAY_NAME.getName().toLowerCase(Locale.US);
    public static final String STATUS_MESSAGE = ContactField.STATUS_MESSAGE.getName().toLowerCase(Locale.US);
    public static final String USERNAME = ContactField.USERNAME.getName().toLowerCase(Locale.US);
}
