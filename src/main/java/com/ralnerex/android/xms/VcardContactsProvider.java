/*
 * Reads phone numbers and email addresses from the Android contacts data table, groups them into
 * VCard objects, and serializes vectors of cards as vCard 4.0 XML text. getEntries builds the card
 * list. buildChunk, which overrides DigestChunker, turns a given vector of those cards into one
 * XML document through buildVcardXml. loadContactPhoto is a separate static helper that returns a
 * contact's photo bytes by contact id.
 */
package com.ralnerex.android.xms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Xml;

import com.ralnerex.sdk.DigestChunker;
import com.ralnerex.sdk.PhoneType;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.VCard;

import com.ralnerex.util.Log2;
import com.ralnerex.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public final class VcardContactsProvider extends DigestChunker {

    /**
     * Used only to reach the content resolver when entries are read.
     */
    private final Context context;

    /**
     * Creates a contact provider.
     * @param context a valid context
     */
    public VcardContactsProvider(final Context context) {
        // A null context is rejected up front, so getEntries can use it without a check.
        if (context == null) {
            throw new IllegalArgumentException("Context must be provided!");
        }
        this.context = context;
    }

    /**
     * Returns one VCard per distinct card built from the rows, or an empty vector when there are
     * no rows. Cards keep the order in which they were first created, which follows the ascending
     * display-name sort of the query.
     */
    @Override
    public Vector<VCard> getEntries() {
        Vector<VCard> contacts = null;
        final Uri uri = ContactsContract.Data.CONTENT_URI;
        // DATA1 holds the number for phone rows and the address for email rows, and DATA2 holds
        // the phone type code, so one projection serves both kinds.
        final String[] projection = new String[] { ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1,
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA2 };
        final StringBuilder selection = new StringBuilder();
        // Only phone and email rows are selected, so every other data kind stored for a contact is
        // left out.
        selection.append(ContactsContract.CommonDataKinds.Phone.MIMETYPE).
            append("='").
            append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).append("'").append(" OR ").append(
                ContactsContract.CommonDataKinds.Email.MIMETYPE).append("='").append(
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("'");
        final ContentResolver cr = context.getContentResolver();
        final Cursor cur = cr.query(uri, projection, selection.toString(), null, ContactsContract.Data.DISPLAY_NAME +
            " ASC ");
        if (cur != null) {
            try {
                final Map<String, VCard> contactsById = new LinkedHashMap<String, VCard>();
                final Map<String, VCard> contactsByName = new LinkedHashMap<String, VCard>();

                // Column indexes are resolved once before the loop, since the projection is fixed.
                if (cur.moveToFirst()) {
                    final int mimeTypeIdx = cur.getColumnIndex(ContactsContract.Data.MIMETYPE);
                    final int contactIdIdx = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                    final int phoneNumberIdx = cur.getColumnIndex(ContactsContract.Data.DATA1);
                    final int nameIdx = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    final int phoneNumberTypeIdx = cur.getColumnIndex(ContactsContract.Data.DATA2);
                    do {
                        final String type = cur.getString(mimeTypeIdx);
                        final String contactId = cur.getString(contactIdIdx);
                        final String p = cur.getString(phoneNumberIdx);
                        final String name = cur.getString(nameIdx);

                        // Rows are merged first by contact id and then by display name. For
                        // example, contacts with ids 5 and 9 that are both named Ann share one
                        // card, timestamped with whichever id was seen first.
                        VCard vcard = contactsById.get(contactId);
                        if (vcard == null) {
                            // fall back to a lookup by display name
                            vcard = contactsByName.get(name);
                        }
                        // A new card stores the numeric contact id as its timestamp and is indexed
                        // by id and, when a name exists, by name. When the name lookup hit, the
                        // current id is not added to the id map, so later rows with that id find
                        // the card through the name again.
                        if (vcard == null) {
                            vcard = new VCard(name);
                            vcard.setTimestamp(Long.parseLong(contactId));
                            contactsById.put(String.valueOf(contactId), vcard);
                            if (name != null) {
                                contactsByName.put(name, vcard);
                            }
                        }
                        // Phone rows become typed values. Every other selected row is an email and
                        // becomes a label.
                        if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            PhoneType phoneType = null;
                            final int t = cur.getInt(phoneNumberTypeIdx);
                            // Android's finer phone types are folded into the SDK's five. Home and
                            // home fax map to HOME, and the work family, including company main,
                            // work mobile, pager and assistant, maps to WORK. Anything unlisted,
                            // such as other or custom, maps to UNKNOWN.
                            switch (t) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                phoneType = PhoneType.HOME;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                phoneType = PhoneType.MOBILE;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                phoneType = PhoneType.WORK;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                phoneType = PhoneType.MAIN;
                                break;
                            default:
                                // consider everything else as UNKNOWN
                                phoneType = PhoneType.UNKNOWN;
                            }

                            vcard.addTypedValue(p, phoneType);
                        }
                        else {
                            vcard.addLabel(p);
                        }
                    }
                    while (cur.moveToNext());
                }
                // put everything in the same list
                final Set<VCard> allContacts = new LinkedHashSet<VCard>();
                // Both maps can point at the same card, so the insertion-ordered set drops the
                // repeats while keeping first-seen order.
                allContacts.addAll(contactsById.values());
                allContacts.addAll(contactsByName.values());

                contacts = new Vector<VCard>(allContacts);
            }
            finally {
                cur.close();
            }
        }
        else {
            // A null cursor yields an empty vector rather than null.
            contacts = new Vector<VCard>();
        }
        return contacts;
    }

    /**
     * A fresh serializer is created for each chunk, so chunks share no serializer state.
     */
    @Override
    protected String buildChunk(final Vector data) {
        final XmlSerializer serializer = Xml.newSerializer();
        final String xml = buildVcardXml(data, serializer);
        return xml;
    }

    /**
     * Writes a standalone UTF-8 document with a vcards root in the vCard 4.0 XML namespace. Each
     * entry gets one vcard element holding fn, then tel, then email children.
     */
    private static String buildVcardXml(final Vector contacts, final XmlSerializer serializer) {
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag("", "vcards");
            serializer.attribute(null, "xmlns", "urn:ietf:params:xml:ns:vcard-4.0");
            for (final Iterator iterator = contacts.iterator(); iterator.hasNext();) {
                // The cast expects every element of the raw vector to be a VCard. Any other
                // element raises ClassCastException here, which the catch below wraps.
                final VCard vcard = (VCard) iterator.next();
                serializer.startTag("", "vcard");
                serializer.startTag("", "fn");
                serializer.startTag("", "text");
                serializer.text(vcard.getName());
                serializer.endTag("", "text");
                serializer.endTag("", "fn");


                // Every number is written with the fixed type voice and a tel: URI. The PhoneType
                // recorded on the value does not appear in the output.
                for (final TypedValue2 elem : vcard.getTypedValues()) {
                    serializer.startTag("", "tel");
                    serializer.startTag("", "parameters");
                    serializer.startTag("", "type");
                    serializer.text("voice");
                    serializer.endTag("", "type");
                    serializer.endTag("", "parameters");
                    serializer.startTag("", "uri");
                    serializer.text("tel:" + elem.getValue());
                    serializer.endTag("", "uri");
                    serializer.endTag("", "tel");
                }

                for (final Iterator iterator1 = vcard.getLabels().iterator(); iterator1.hasNext();) {
                    final String email = (String) iterator1.next();

                    serializer.startTag("", "email");
                    serializer.startTag("", "text");
                    serializer.text(email);
                    serializer.endTag("", "text");
                    serializer.endTag("", "email");
                }

                serializer.endTag("", "vcard");
            }
            serializer.endTag("", "vcards");
            serializer.endDocument();
        }
        catch (final Exception e) {
            // Serializer and I/O failures alike surface as one unchecked exception that carries
            // the cause.
            throw new RuntimeException("Problem generating XML", e);
        }
        return writer.toString();
    }

    /**
     * Returns the raw bytes of the photo stored for the given contact id, or null when the contact
     * has no photo or reading fails. A read failure is only logged.
     */
    public static byte[] loadContactPhoto(final Context appContext, final long id) {
        final ContentResolver resolver = appContext.getContentResolver();

        byte[] result = null;
        final InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris
            .withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        // A null stream means no photo is available for that contact, so null is returned.
        if (in != null) {
            try {
                result = StreamUtils.readAll(in, true);
            }
            catch (final IOException e) {
                Log2.debug("PicturesProvider", "Error loading picture:" + e);
            }
        }
        return result;
    }

}
