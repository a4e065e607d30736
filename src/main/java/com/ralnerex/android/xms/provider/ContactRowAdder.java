/*
 * Turns each contact that the suggestion filter hands over into one search-suggestion row of the
 * shared cursor. Rows are numbered from zero, and the return value tells the caller to stop once a
 * positive limit is reached.
 */
package com.ralnerex.android.xms.provider;

import android.database.MatrixCursor;
import android.net.Uri;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactProperty;

final class ContactRowAdder implements ContactVisitor
{
    final XMSProvider provider;
    final MatrixCursor cursor;
    final int limit;
    /**
     * Holds the _id of the next row and also counts the rows added so far, which the limit check
     * relies on.
     */
    long rowId;

    ContactRowAdder(XMSProvider xmsProvider, MatrixCursor cursor, int limit)
    {
        this.provider = xmsProvider;
        this.cursor = cursor;
        this.limit = limit;
        this.rowId = 0L;
    }

    @Override
    public final boolean onContact(ContactBase contact, ContactProperty matchedBy)
    {
        final Uri contactPictureUri = XMSMediaProvider
                        .buildContactPictureUri(contact, XmsControl.getInstance().getAppContext()
                                        .getPackageName());
        final ContactControl cpc = XmsControl.getInstance().getClient().getNetworkController();
        // Values follow XMSProvider's column order: the picture URI or the default avatar, a
        // verified badge only for full Contact instances (0 means no icon), the display name, the
        // matched property unless the name matched, and the contact ID as intent data.
        cursor.addRow(new Object[] {
                  rowId++,
                  contactPictureUri != null ? contactPictureUri : R.drawable.avatar_portrait,
                  contact instanceof Contact ? R.drawable.verifiedcontact : 0,
                  cpc.resolveDisplayName(contact),
                  (matchedBy != ContactProperty.DISPLAY_NAME ? contact.getProperty(matchedBy) : null),
                  contact.getContactId() });

        // keep visiting while no positive limit has been reached
        return limit <= 0 || rowId < limit;
    }
}
