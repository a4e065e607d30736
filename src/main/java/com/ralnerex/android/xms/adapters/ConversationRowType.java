/*
 * Enumerates seven conversation row kinds, such as photo, text and sticker.
 */
package com.ralnerex.android.xms.adapters;

enum ConversationRowType {
    PHOTO,
    VIDEO,
    LOCATION,
    WIDGET,
    FORWARDED_CONTACT,
    TEXT,
    STICKER;
}
