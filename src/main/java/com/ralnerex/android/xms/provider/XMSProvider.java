/*
 * Answers contact search-suggestion queries under an authority equal to the package name. query
 * reads the typed text and an optional "limit" parameter. querySuggestions picks which contact
 * list to search, and filterContacts matches each contact by display name or phone number. Each
 * hit goes to a ContactRowAdder, which fills a MatrixCursor with the columns below until the limit
 * is met. The contact cache is fetched once in onCreate and reused by every query, and writes do
 * nothing.
 */
package com.ralnerex.android.xms.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.media.PersistenceHelpers;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactGroupNode;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.SuggestedGrouper;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;

import java.util.List;
import java.util.Vector;

public class XMSProvider extends ContentProvider
{
    /**
     * The column order must match the row array built in ContactRowAdder.onContact.
     */
    private static final String[] columns =
            new String[] {"_id",
                          SearchManager.SUGGEST_COLUMN_ICON_1,
                          SearchManager.SUGGEST_COLUMN_ICON_2,
                          SearchManager.SUGGEST_COLUMN_TEXT_1,
                          SearchManager.SUGGEST_COLUMN_TEXT_2,
                          SearchManager.SUGGEST_COLUMN_INTENT_DATA
            };

    private ContactCache component;
    private volatile UriMatcher matcher;

    @Override
    public boolean onCreate()
    {
        try
        {
            // This call throws while no persistence helper exists, and the catch then creates one.
            // Either way, a helper exists before the contact cache is fetched.
            PersistenceHelpers.getPersistenceHelper();
        }
        catch (Exception ignore)
        {
            /* not created yet. */
            PersistenceHelpers.createPersistenceHelper(getContext());
        }

        // The cast requires the client's network controller to be a ContactCache; otherwise
        // onCreate throws ClassCastException.
        this.component = (ContactCache) XmsControl.initialize(getContext()
                        .getApplicationContext())
                        .getClient().getNetworkController();

        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder)
    {
        Log2.debug("XMSProvider", "query " + uri);

        if (matcher == null)
        {
            final String packageName = getContext().getPackageName();
            final UriMatcher newMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            newMatcher.addURI(packageName, "contacts", 1);
            // The trailing-slash pattern and the "*" pattern both map to code 2. The plain
            // "contacts" path (code 1) has no case below and throws.
            newMatcher.addURI(packageName, "contacts" + '/' + SearchManager.SUGGEST_URI_PATH_QUERY + '/', 2);
            newMatcher.addURI(packageName, "contacts" + '/' + SearchManager.SUGGEST_URI_PATH_QUERY + '/' + "*", 2);
            matcher = newMatcher;
        }

        final int idx = matcher.match(uri);
        Cursor cursor;
        switch (idx)
        {
            case 2:
            {
                /* Suggestion query */
                final String userInput = uri.getLastPathSegment()
                                .toLowerCase();
                final String limitStr = uri.getQueryParameter("limit");
                // -1 means unlimited in ContactRowAdder. A missing or non-numeric value such as
                // "limit=abc" keeps -1, while "limit=5" stops after five rows. Zero and negative
                // values also mean unlimited.
                int limit = -1;
                try
                {
                    if (limitStr != null)
                    {
                        limit = Integer.parseInt(limitStr);
                    }
                }
                catch (NumberFormatException ignore)
                {}
                cursor = querySuggestions(userInput, limit);
                break;
            }

            default:
                Log2.error("XMSProvider", "UNEXPECTED URI: " + uri, null);
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    private Cursor querySuggestions(String query, int limit)
    {
        final MatrixCursor cursor = new MatrixCursor(columns);
        // Blank input returns a cursor with the columns but no rows.
        if (query != null && query.trim()
                        .length() > 0)
        {
            Vector<ContactBase> directConnect = null;
            final Vector<ContactGroupNode> rootNodes = component.getContactModel().getChildren();
            // The first root node tagged as the CONTACT group supplies the list, passed through
            // the cache's own filterContacts, and the loop stops there.
            for (ContactGroupNode node : rootNodes)
            {
                if (node.getUserData() == SuggestedGrouper.ContactType.CONTACT)
                {
                    final Vector<ContactBase> uninitialized = node.getContacts();
                    directConnect = component.filterContacts(uninitialized);
                    break;
                }
            }

            if (directConnect == null)
            {
                // Without such a node, the cache's whole filtered list is searched.
                directConnect = component.getFilteredContacts();
            }
            filterContacts(directConnect, query, new ContactRowAdder(this, cursor, limit));
        }

        return cursor;
    }

    private static void filterContacts(List<? extends ContactBase> contacts, String query, ContactVisitor visitor)
    {
        if (query != null && query.trim().length() > 0)
        {
            // The query is lowercased, then accent-stripped, and each name is accent-stripped,
            // then lowercased. So "andré" typed by the user finds a name like "Andre".
            query = ByteUtils.stripAccents(query.toLowerCase());
            final ContactControl cpc = XmsControl.getInstance().getClient().getNetworkController();
            for (ContactBase contact : contacts)
            {
                // A name match wins. The phone number is checked only for full Contact instances
                // whose name did not match, so each contact is reported at most once, with the
                // field that matched.
                if (ByteUtils.stripAccents(cpc.resolveDisplayName(contact)).toLowerCase().contains(query))
                {
                    // A false return from the visitor ends the whole scan, not just this contact.
                    if (!visitor.onContact(contact, ContactField.DISPLAY_NAME))
                    {
                        break;
                    }
                }
                else if ((contact instanceof Contact)
                                && ByteUtils.stripAccents(contact.getString(ContactField.PHONE_NUMBER)).toLowerCase().contains(query))
                {
                    if (!visitor.onContact(contact, ContactField.PHONE_NUMBER))
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

}
