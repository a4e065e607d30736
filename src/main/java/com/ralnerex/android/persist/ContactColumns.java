package com.ralnerex.android.persist;

import com.ralnerex.sdk.model.ContactField;

import java.util.Locale;

/**
 * Column names derived from the ContactField names, lowercased once so that
 * these values are calculated only once.
 */
public final class ContactColumns {
    /**
     * The contact id column takes its name from the USER_ID field.
     */
    public static final String CONTACT_ID = ContactField.USER_ID.getName().toLowerCase(Locale.US);
    /**
     * Every name is lowercased with Locale.US, so it matches the keys in ContactStore's column
     * maps whatever the device locale.
     */
    public static final String phoneNumberColumn = ContactField.PHONE_NUMBER.getName().toLowerCase(Locale.US);
    public static final String facebookIdColumn = ContactField.FACEBOOK_ID.getName().toLowerCase(Locale.US);
    public static final String pictureUrlColumn = ContactField.PICTURE_URL.getName().toLowerCase(Locale.US);
    public static final String blockedColumn = ContactField.BLOCKED.getName().toLowerCase(Locale.US);
    public static final String deletedColumn = ContactField.DELETED.getName().toLowerCase(Locale.US);
    public static final String mutedColumn = ContactField.MUTED.getName().toLowerCase(Locale.US);
    public static final String accDeletedColumn = ContactField.ACC_DELETED.getName().toLowerCase(Locale.US);
    public static final String rejectedColumn = ContactField.REJECTED.getName().toLowerCase(Locale.US);

    /**
     * This is the SUGGESTED column. ContactCursorEnumeration reads it as the pending flag passed
     * to the Contact constructor, not as a normal property.
     */
    public static final String flagColumn = ContactField.SUGGESTED.getName().toLowerCase(Locale.US);
    public static final String autoAddTimeColumn = ContactField.AUTOADD_TIME.getName().toLowerCase(Locale.US);
    public static final String outOfSyncColumn = ContactField.OUT_OF_SYNC.getName().toLowerCase(Locale.US);
    public static final String requestColumn = ContactField.REQUEST.getName().toLowerCase(Locale.US);
    public static final String typeColumn = ContactField.TYPE.getName().toLowerCase(Locale.US);
    public static final String lastConversationColumn = ContactField.LAST_CONVERSATION.getName().toLowerCase(Locale.US);
    public static final String suggestedSecondDegreeColumn = ContactField.SUGGESTED_SECOND_DEGREE.getName().toLowerCase(Locale.US);
    public static final String suggestionInfoColumn = ContactField.SUGGESTION_INFO.getName().toLowerCase(Locale.US);
    public static final String invitedColumn = ContactField.INVITED.getName().toLowerCase(Locale.US);
    public static final String urlColumn = ContactField.URL.getName().toLowerCase(Locale.US);
    public static final String favoriteColumn = ContactField.FAVORITE.getName().toLowerCase(Locale.US);
}
