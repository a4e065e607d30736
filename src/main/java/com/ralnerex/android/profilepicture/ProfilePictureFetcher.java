/*
 * Finds picture bytes for an image id by trying sources in turn. The two own-picture ids go
 * straight to the server through ProfilePictureManager.getPictureBytes, using the session's
 * "userId". Other ids first try the source named by networkId: a Facebook Graph request, or the
 * phone-book photo of a numeric contact id. If that yields nothing, a known non-SMS contact tries
 * its http picture link and then the server, and any known contact then falls back to the address
 * book by display name. An id known only to ContactCache tries the address book, then a bundled
 * drawable.
 */
package com.ralnerex.android.profilepicture;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ralnerex.android.commons.ImageDownloader;
import com.ralnerex.android.commons.ImageLoader;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.VcardContactsProvider;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;

/**
 * An ImageDownloader implementation for loading profile pictures from Facebook, the phone book or the ralneRex server.
 */
public final class ProfilePictureFetcher implements ImageDownloader {

    /**
     * Size requested from the server for other users' pictures; the own-picture ids choose their
     * own size and ignore this field.
     */
    private final String size;

    public ProfilePictureFetcher() {
        this.size = "small";
    }

    /**
     * The size is passed to the server unchecked; the manager builds its large loader with
     * "large".
     */
    public ProfilePictureFetcher(final String size) {
        this.size = size;
    }

    /**
     * Returns null when no source has a picture; an IOException from the Facebook or
     * contact-server paths reaches the caller, while own-picture failures do not.
     */
    @Override
    public final byte[] download(final String networkId, final String imageId,
            final ProgressListener listener) throws IOException {
        final byte[] data;
        
        if ("CIC.MY_PICTURE".equals(imageId) || "CIC.MY_PICTURE_LARGE".equals(imageId)) {
            // This local shadows the size field, so own pictures follow the id: "CIC.MY_PICTURE"
            // gives "small" and the large id gives "large".
            final String size = "CIC.MY_PICTURE".equals(imageId) ? "small" : "large";
            
            final String userId = getMyUserId();
            return getRalneRexPicture(userId, size, listener);
            
        } else {
            if (networkId != null) {
                if ("INV_TYPE_FACEBOOK".equals(networkId)) {
                    data = loadFacebookPicture(imageId);
                } else if ("INV_TYPE_PHONEBOOK".equals(networkId)) {
                    final String idStr = imageId;
                    // Phone-book ids must be decimal contact ids, so "42" loads contact 42;
                    // parseLong throws NumberFormatException for anything else.
                    final Long idVal = Long.parseLong(idStr);
                    data = VcardContactsProvider.loadContactPhoto(XmsControl.getInstance().getAppContext(),
                            idVal.longValue());
                } else {
                    // Other networks leave data null and fall through to the contact lookup below.
                    data = null;
                }
            } else {
                data = null;
            }
    
            if (data == null) {
                // first, try the contact's picture link or the ralneRex server
                final Contact contact = XmsControl.getInstance().getClient().getNetworkController().getContact(imageId);
                if (contact != null) {
                    // SMS contacts skip both the link and the server and go straight to the
                    // address book.
                    if (!contact.isSms()) {
                        final String pictureLink = (String) contact.getProperty(ContactField.PICTURE_URL);
                        // Only values starting with "http" are treated as links; the manager also
                        // stores picture-info JSON in this field, and such values are skipped
                        // here.
                        if (pictureLink != null && pictureLink.startsWith("http")) {
                            final byte[] picture = ImageLoader.defaultDownloader.download(networkId,
                                    pictureLink, listener);
                            if (picture != null && picture.length > 0) {
                                return picture;
                            }
                        }
                        final ProfilePictureManager manager = XmsControl.getInstance().getDataManager();
                        // Uses this fetcher's size field; an IOException from the server
                        // propagates out of download.
                        final byte[] picture = manager.getPictureBytes(contact.getContactId(), size);
                        if (picture != null && picture.length > 0) {
                            return picture;
                        }
                    }
                    // otherwise look the picture up in the local address book
                    return loadContactPhoto(contact.getString(ContactField.DISPLAY_NAME));
                }
    
                // no contact known: look the entity up in the local address book
                final ContactEntity c = ((ContactCache) XmsControl.getInstance().getClient().getNetworkController())
                        .getContact2(imageId);
                // An entity with no address-book photo gets the bundled status drawable,
                // compressed to PNG within ImageUtils.maxDimension.
                if (c != null) {
                    final byte[] bytes = loadContactPhoto(c.getString(ContactField.DISPLAY_NAME));
                    if (bytes != null && bytes.length > 0) {
                        return bytes;
                    }
                    
                    final Resources res = XmsControl.getInstance().getAppContext().getResources();
                    final BitmapDrawable d = (BitmapDrawable) res.getDrawable(R.drawable.status_smehl);
                    return ImageUtils.compressBitmap(d.getBitmap(), ImageUtils.maxDimension,
                            Bitmap.CompressFormat.PNG);
                }
                return null;
            }
            return data;
        }
    }
    
    private byte[] getRalneRexPicture(final String userId, final String size, final ProgressListener listener) {
        try {
            final ProfilePictureManager manager = XmsControl.getInstance().getDataManager();
            final byte[] bytes = manager.getPictureBytes(userId, size);
            return bytes;
            
        } catch (final IOException e) {
            // notify listener (normally none) and ignore.
            if (listener != null) {
                listener.onError2(userId, e);
            }
        }
        return null;
    }
    
    private String getMyUserId() {
        final ClientSession clientSession = XmsControl.getInstance().getClient().getSession();
        final String value = ClientSession.getValue("userId");
        return value; 
    }
    
    /**
     * Takes the first phone-book row whose display name equals userName exactly, escaped with
     * sqlEscapeString; a null name becomes the text "null" through String.valueOf. With duplicate
     * names, whichever row the provider returns first decides the photo.
     */
    private static byte[] loadContactPhoto(final String userName) {
        byte[] bytes = null;
        final Uri uri = Phone.CONTENT_URI;
        final String nameClause = Phone.DISPLAY_NAME + " = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(userName));
        final String[] columns = {Phone.CONTACT_ID};
        Cursor cursor1 = null;

        try {
            final ContentResolver resolver = XmsControl.getInstance().getAppContext().getContentResolver();
            cursor1 = resolver.query(uri, columns, nameClause, null, null);
            if (cursor1.moveToFirst()) {
                final int contactId = cursor1.getColumnIndex(Phone.CONTACT_ID);
                bytes = VcardContactsProvider.loadContactPhoto(
                        XmsControl.getInstance().getAppContext(), cursor1.getLong(contactId));
            }
        } finally {
            // Closes the cursor even when the photo load throws.
            if (cursor1 != null) {
                cursor1.close();
            }
        }

        return bytes;
    }
    
    /**
     * Downloads user's picture from Facebook.
     *
     * @param accountId account id
     * @return - picture bytes or null
     */
    private static byte[] loadFacebookPicture(final String accountId) throws IOException {
        // accountId is inserted unencoded into the Graph picture address, requesting a square
        // image.
        final String facebookServerUrl = String.format("http://graph.facebook.com/%s/picture?type=square", accountId);
        // ProtocolException2 is swallowed and yields null, but IOException propagates to
        // download's caller.
        try {
            final byte[] responseStream = RestServiceCaller.getInstance().downloadData(facebookServerUrl,
                    null, null);
                    
            // An empty body counts as no picture.
            if (responseStream != null && responseStream.length > 0) {
                return responseStream;
            }

        } catch (final ProtocolException2 e) {
            // give up
            e.printStackTrace();
            
        }
        return null;
    }
    
}
