package com.ralnerex.android.xms.helpers;

/**
 * Sent as an ordinal extra; reordering or inserting constants changes what receivers decode.
 */
public enum ActivityHelper$InviteActionOriginator {
    UNKNOWN,
    REGISTRATION,
    INVITE_PROMO,
    ADD_CONTACT,
    FACEBOOK,
    CONTACTS
}
