/*
 * Declares the fixed set of contact properties as shared constants, each pairing an upper-case
 * name with one of the type constants inherited from ContactProperty (string, boolean or long).
 * Because the constructor is private and the class is final, the twenty-four constants declared
 * here are the only ContactField instances, so code can compare them by reference. The ALL array
 * gathers a subset of them for code that walks fields as a group.
 */
package com.ralnerex.sdk.model;

public final class ContactField extends ContactProperty {

    /**
     * Private, so no other class can create further fields; the name and type are passed straight
     * to ContactProperty.
     */
    private ContactField(String name, Class type) {
        super(name, type);
    }

    public static final ContactField USER_ID          = new ContactField("USER_ID", TYPE_STRING);
    public static final ContactField PHONE_NUMBER     = new ContactField("PHONE_NUMBER", TYPE_STRING);
    public static final ContactField FACEBOOK_ID      = new ContactField("FACEBOOK_ID", TYPE_STRING);
    public static final ContactField PICTURE_URL      = new ContactField("PICTURE_URL", TYPE_STRING);

    public static final ContactField BLOCKED          = new ContactField("BLOCKED", TYPE_BOOLEAN);
    public static final ContactField DELETED          = new ContactField("DELETED", TYPE_BOOLEAN);
    public static final ContactField MUTED            = new ContactField("MUTED", TYPE_BOOLEAN);
    public static final ContactField SUGGESTED        = new ContactField("SUGGESTED", TYPE_BOOLEAN);
    public static final ContactField SUGGESTED_SECOND_DEGREE = new ContactField("SUGGESTED_SECOND_DEGREE", TYPE_BOOLEAN);
    public static final ContactField FAVORITE         = new ContactField("FAVORITE", TYPE_BOOLEAN);
    public static final ContactField ACC_DELETED      = new ContactField("ACC_DELETED", TYPE_BOOLEAN);
    public static final ContactField REJECTED         = new ContactField("REJECTED", TYPE_BOOLEAN);
    /**
     * The only field here typed as a long rather than a string or boolean, so callers must read it
     * as a numeric value.
     */
    public static final ContactField AUTOADD_TIME     = new ContactField("AUTOADD_TIME", TYPE_LONG);
    public static final ContactField OUT_OF_SYNC      = new ContactField("OUT_OF_SYNC", TYPE_BOOLEAN);
    public static final ContactField REQUEST          = new ContactField("REQUEST", TYPE_BOOLEAN);
    public static final ContactField TYPE             = new ContactField("TYPE", TYPE_STRING);
    public static final ContactField LAST_CONVERSATION= new ContactField("LAST_CONVERSATION", TYPE_STRING);
    public static final ContactField INVITED          = new ContactField("INVITED", TYPE_BOOLEAN);
    public static final ContactField URL              = new ContactField("URL", TYPE_STRING);
    public static final ContactField GROUP_ID         = new ContactField("GROUP_ID", TYPE_STRING);
    public static final ContactField GROUP_INFO       = new ContactField("GROUP_INFO", TYPE_STRING);
    public static final ContactField USERNAME         = new ContactField("USERNAME", TYPE_STRING);
    public static final ContactField STATUS_MESSAGE   = new ContactField("STATUS_MESSAGE", TYPE_STRING);
    public static final ContactField SUGGESTION_INFO  = new ContactField("SUGGESTION_INFO", TYPE_STRING);

    /**
     * Holds eighteen of the twenty-four constants, in an order that differs from the declarations:
     * SUGGESTED_SECOND_DEGREE, GROUP_ID, GROUP_INFO, USERNAME, STATUS_MESSAGE and SUGGESTION_INFO
     * are not in it, so anything that loops over ALL will not see those six.
     */
    public static final ContactProperty[] ALL = new ContactProperty[] {
            USER_ID,
            PHONE_NUMBER,
            FACEBOOK_ID,
            PICTURE_URL,
            BLOCKED,
            DELETED,
            MUTED,
            ACC_DELETED,
            REJECTED,
            AUTOADD_TIME,
            OUT_OF_SYNC,
            REQUEST,
            TYPE,
            LAST_CONVERSATION,
            SUGGESTED,
            INVITED,
            URL,
            FAVORITE
    };
}
