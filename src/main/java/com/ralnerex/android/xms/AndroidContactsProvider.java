/*
 * Reads phone numbers and email addresses from the Android contacts data table, groups them into
 * ContactData entries and turns such entries into a vCard 4.0 XML document. getContacts runs the
 * query through getContactsCursor, folds the rows with getContactDataList and closes the cursor
 * before returning a Vector. createVCardXML consumes a Vector of ContactData in the same form. A
 * static helper separately loads a contact's photo bytes by contact id.
 */
package com.ralnerex.android.xms;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Xml;

import com.ralnerex.ping.ContactsProvider;
import com.ralnerex.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class AndroidContactsProvider extends ContactsProvider {
    private final Context context;

    /**
     * Fails fast on null because every query goes through this context's content resolver.
     */
    public AndroidContactsProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must be provided!");
        }
        this.context = context;
    }

    @Override
    protected String createVCardXML(Vector contacts) {
        // Builds the document in memory: a vcards root with one vcard per contact, holding fn/text
        // for the name, one tel per number with a fixed voice type and a tel: URI, and one
        // email/text per address. For a number 555 the uri element gets the text tel:555.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "vcards");
            serializer.attribute(null, "xmlns", "urn:ietf:params:xml:ns:vcard-4.0");
            // Every element of the Vector must be a ContactData, and every number and email a
            // String, or the casts throw.
            for (Object contactObject : contacts) {
                ContactData contact = (ContactData) contactObject;
                serializer.startTag("", "vcard");
                serializer.startTag("", "fn");
                serializer.startTag("", "text");
                serializer.text(contact.getName());
                serializer.endTag("", "text");
                serializer.endTag("", "fn");
                for (Object number : contact.getNumbers()) {
                    serializer.startTag("", "tel");
                    serializer.startTag("", "parameters");
                    serializer.startTag("", "type");
                    serializer.text("voice");
                    serializer.endTag("", "type");
                    serializer.endTag("", "parameters");
                    serializer.startTag("", "uri");
                    serializer.text("tel:" + (String) number);
                    serializer.endTag("", "uri");
                    serializer.endTag("", "tel");
                }
                for (Object email : contact.getEmails()) {
                    serializer.startTag("", "email");
                    serializer.startTag("", "text");
                    serializer.text((String) email);
                    serializer.endTag("", "text");
                    serializer.endTag("", "email");
                }
                serializer.endTag("", "vcard");
            }
            serializer.endTag("", "vcards");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException("Problem generating XML", e);
        }
    }

    /**
     * Asks ContactsContract.Data only for phone and email rows, ordered by display name; each row
     * carries a single number or address in data1.
     */
    Cursor getContactsCursor() {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"mimetype", "contact_id", "data1", "display_name"};
        String sortBy = "display_name ASC ";
        String selection = "mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2'";

        return context.getContentResolver().query(uri, projection, selection, null, sortBy);
    }

    /**
     * Folds one row per number or email into one ContactData per contact. A row is matched first
     * by contact_id and then by display name, so a second contact id that shares an existing name
     * is merged into the first entry and its own id is not recorded. An empty cursor yields an
     * empty collection.
     */
    private Collection<ContactData> getContactDataList(Cursor cursor) {
        Map<String, ContactData> idContactMap = new LinkedHashMap<String, ContactData>();
        Map<String, ContactData> nameContactMap = new LinkedHashMap<String, ContactData>();
        if (cursor.moveToFirst()) {
            int mimeColumn = cursor.getColumnIndex("mimetype");
            int idColumn = cursor.getColumnIndex("contact_id");
            int dataColumn = cursor.getColumnIndex("data1");
            int nameColumn = cursor.getColumnIndex("display_name");
            ContactData cd = null;
            do {
                String mime = cursor.getString(mimeColumn);
                String id = cursor.getString(idColumn);
                String data = cursor.getString(dataColumn);
                String name = cursor.getString(nameColumn);
                // look the contact up by id first, then by name
                cd = idContactMap.get(id);
                if (cd == null) {
                    cd = nameContactMap.get(name);
                }
                if (cd == null) {
                    cd = new ContactData(name);
                    // Long.parseLong throws NumberFormatException if the id column is null or not
                    // numeric.
                    cd.setID(Long.parseLong(id));
                    idContactMap.put(String.valueOf(id), cd);
                    // contacts without a name are tracked by id only
                    if (name != null) {
                        nameContactMap.put(name, cd);
                    }
                }
                // The query selection admits only phone and email rows, so any row that is not a
                // phone row is taken as an email.
                if (mime.equals("vnd.android.cursor.item/phone_v2")) {
                    cd.addNumber(data);
                } else {
                    cd.addEmail(data);
                }
            } while (cursor.moveToNext());
        }
        // Every contact put in the name map was also put in the id map; the LinkedHashSet drops
        // those duplicates and keeps first-seen order.
        Set<ContactData> uniqueSet = new LinkedHashSet<ContactData>();
        uniqueSet.addAll(idContactMap.values());
        uniqueSet.addAll(nameContactMap.values());
        return uniqueSet;
    }

    @Override
    public Vector getContacts() {
        Cursor cursor = getContactsCursor();
        Collection<ContactData> contacts = getContactDataList(cursor);
        // The cursor is closed here because getContactDataList only reads it.
        cursor.close();
        return new Vector<ContactData>(contacts);
    }

    /**
     * Returns the photo bytes for a contact, or null when the contact has no photo or reading
     * fails; read errors are only logged.
     */
    public static byte[] retrieveContactPictureById(Context context, long contactID) {

        byte[] result = null;

        Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactPhotoUri);
        if (photoDataStream != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                int data = 0;
                // Copies one byte at a time until read returns -1 at end of stream.
                while ((data = photoDataStream.read()) >= 0) {
                    bytes.write(data);
                }
                result = bytes.toByteArray();
            } catch (IOException e) {
                Log.d("PicturesProvider", "Error loading picture:" + e);
            } finally {
                // Close failures are swallowed so they cannot replace the result or a logged read
                // error.
                try {
                    if (photoDataStream != null) {
                        photoDataStream.close();
                    }
                } catch (IOException ioe) {
                    // ignored
                }
            }
        }

        return result;
    }
}
