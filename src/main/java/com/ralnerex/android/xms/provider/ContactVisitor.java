/*
 * Callback for each matching contact and the field it matched; returning false stops the search.
 */
package com.ralnerex.android.xms.provider;

import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactProperty;

interface ContactVisitor
{
    boolean onContact(ContactBase contact, ContactProperty matchedBy);
}
