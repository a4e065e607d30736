package com.ralnerex.android.profilepicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralnerex.android.commons.ImageDownloader;
import com.ralnerex.android.commons.ImageLoader;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.cache2.SizeLimitedCache;
import com.ralnerex.android.commons.cache2.TimedFileCache;
import com.ralnerex.android.commons.cache.AbstractImageCache;
import com.ralnerex.android.commons.cache.BitmapCache;
import com.ralnerex.android.commons.cache.FileBackedBitmapCache;
import com.ralnerex.android.commons.cache.ImageCache;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.http.HttpStatusException;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RedirectResult;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

import a.b.a.b;
import a.b.a.c;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>ProfilePictureManager manages two ImageCache instances, one for small and one for large profile pictures, and
 * uploads, deletes and downloads profile pictures on the server.</p>
 */
public class ProfilePictureManager implements ImageCache {

    private static final String LOG_TAG = ProfilePictureManager.class.getName();

    /**
     * Representation of upload service endpoint
     */
    private static final ApiEndpoint uploadRequest =
                new ApiEndpointBuilder("profilePicture/upload.json", "ralnerex.restfulservices.url", "POST")
                    .setApiVersion("13")
                    .build();

    /**
     * Representation of delete service endpoint
     */
    private static final ApiEndpoint deleteRequest =
            new ApiEndpointBuilder("profilePicture/delete.json", "ralnerex.restfulservices.url", "POST")
                .setApiVersion("13")
                .build();

    /**
     * Pixel size taken from the smiley picker dimension. It is handed to the large picture cache.
     */
    private final int thumbnailSize;
    private final ExecutorService executor;
    private final BitmapCache pictureCache;
    private final AbstractImageCache largePictureCache;
    private final ClientSession session;

    /**
     * Static and shared by every instance, and each construction replaces it. The static helpers
     * call it directly, so a manager must be built before any of them runs.
     */
    private volatile static ContactControl contacts;

    /**
     * Both bitmaps are loaded lazily under the instance lock.
     */
    private Bitmap placeholderPicture = null;
    private Bitmap groupPicture = null;

    ProfilePictureManager(final Context context, final ClientSession session, final ContactControl contactControl) {
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.smiley_picker_recentlyused_size);
        // Both loaders are given this one single-threaded executor.
        executor = Executors.newSingleThreadExecutor();

        Bitmap defaultBitmap = ImageUtils.loadDefaultBitmap(context.getResources(), R.drawable.sm);

        // Both file caches use 2 * 1024 * 1024 = 2,097,152 and 24 * 60 * 60 * 1000 = 86,400,000,
        // one day in milliseconds. Separate directories keep the small and large copies of one id
        // apart.
        final TimedFileCache smallPictureFileCache = new TimedFileCache(2 * 1024 * 1024,
                context.getDir("pdps", Context.MODE_PRIVATE), 24 * 60 * 60 * 1000L);
        
        final TimedFileCache largePictureFileCache = new TimedFileCache(2 * 1024 * 1024,
                context.getDir("pdps-large", Context.MODE_PRIVATE), 24 * 60 * 60 * 1000L);
                    
        // ProfilePictureFetcher comes first in this list and also handles the own-picture ids.
        final ImageLoader smallLoader = new ImageLoader(context, executor, 3, new ImageDownloader[] {
            new ProfilePictureFetcher(),
            new MyPictureFetcher()
        });
            
        Bitmap errorBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.status_smehl))
                .getBitmap();

        pictureCache = new BitmapCache(context, new SizeLimitedCache(25), defaultBitmap, null, errorBitmap,
                smallPictureFileCache, new SizeLimitedCache(1024 * 1024), 150, smallLoader,
                false);

        // The large loader passes "large" to the server lookup for contacts.
        final ImageLoader largeLoader = new ImageLoader(context, executor, 3, true, new ImageDownloader[] {
                new ProfilePictureFetcher("large")});
            
        largePictureCache = new FileBackedBitmapCache(largePictureFileCache, new SizeLimitedCache(1024 * 1024),
                errorBitmap, thumbnailSize, largeLoader, false);

        this.session = session;
        // Replaces the static reference seen by every instance and by the static helpers.
        ProfilePictureManager.contacts = contactControl;
    }

    /**
     *
     * @param xmsControl non null instance of XmsControl
     */
    public ProfilePictureManager(final Context context, final XmsControl xmsControl) {
        this(context, xmsControl.getClient().getSession(), xmsControl.getClient().getNetworkController());
    }

    /**
     * Sets profile picture.
     *
     * @param url picture url, mandatory parameter
     * @param type picture type
     * @param session client session
     * @return true in case of success
     */
    public static boolean uploadPicture(final String url, final String type,
            final ClientSession session) {
        // Records the new type in the session with no Last-Modified. On a protocol or I/O failure
        // it returns false and leaves the session info unchanged.
        if (url == null) {
            throw new IllegalArgumentException("URL can not be null!");
        }
        final String sessionHash = ClientSession.getValue("hash");
        // parameters
        final Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("clientSessionHash", sessionHash);
        parameters.put("url", url);
        parameters.put("type", type);

        try {
            // call service
            final String responseURL = RestServiceCaller.getInstance().callService4(uploadRequest,
                    parameters).getUrl();

            Log2.debug(LOG_TAG, "upload response: " + responseURL);

            // Dropping the stored modification time makes the next download of my picture go out
            // without If-Modified-Since.
            savePictureInfo(type, null, session);

            return true;
        } catch (final ProtocolException2 e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        } catch (final IOException e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Downloads binary data of profile picture.
     *
     * @param url download url
     * @param lastModified last modified header value or null
     * @return downloaded data or null
     */
    private static byte[] fetchUrl(final String url, final String lastModified) throws IOException {
        final Hashtable<String, String> headers;
        // The conditional header is sent only when an earlier Last-Modified is known. Otherwise no
        // headers are sent at all.
        if (lastModified != null) {
            headers = new Hashtable<String, String>();
            headers.put("If-Modified-Since", lastModified);
        } else {
            headers = null;
        }
        return RestServiceCaller.getInstance().downloadData(url, headers, null, 1);
    }

    /**
     * Deletes profile picture.
     *
     * @param session client session
     * @return true in case of success
     */
    public static boolean deletePicture(final ClientSession session) {
        final String sessionHash = ClientSession.getValue("hash");

        // parameters
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("clientSessionHash", sessionHash);
        try {
            // call service
            final String responseURL = RestServiceCaller.getInstance().callService4(deleteRequest,
                    parameters).getUrl();

            Log2.debug(LOG_TAG, "Delete response: " + responseURL);
            
            // Only the type becomes "default"; lastModified and serverHash are kept. A failure
            // writing the session is logged and true is still returned, because the server call
            // already succeeded.
            PictureInfo info = getSessionPictureInfo(session);
            info.setType("default");

            // reset image info in session
            try {
                session.setString("PROFILE_PICTURE_INFO_PROPERTY",
                        info.toJson().toString());
                ClientSession.commitEdits();
            } catch (final b e) {
                Log2.error(LOG_TAG, e.getMessage(), e);
            }

            return true;
        } catch (final ProtocolException2 e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        } catch (final IOException e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Stores picture info in contact entity.
     *
     * @param userName contact entity name
     * @param type picture type
     * @param serverHash server hash
     * @param lastModified last modified
     */
    private static void storePictureInfo(final String userName, final String type,
            final String serverHash, final String lastModified) {
        // The info is stored as serialised text in the contact's picture URL property.
        // LocationEntry contacts are left alone, and an existing http link is never overwritten.
        // An unknown userName changes nothing.
        final PictureInfo info = new PictureInfo(type);
        info.setLastModified(lastModified);
        info.setServerHash(serverHash);
        final Contact contact = contacts.getContact(userName);
        if (contact != null) {
            if (contact instanceof LocationEntry) {
                return;
            }
            try {
                final String pictureLink = (String) contact.getProperty(ContactField.PICTURE_URL);
                if (pictureLink == null || !pictureLink.startsWith("http")) {
                    contact.setProperty(ContactField.PICTURE_URL, info.toJson().toString());
                    contacts.addContact(contact);
                }
            } catch (final b e) {
                Log2.error(LOG_TAG, e.getMessage(), e);
            }
        }
    }
    
    /**
     * Resets <code>Last-Modified</code> header value.
     *
     * @param userName user name
     * @param domain unused
     */
    private static void resetPictureInfo(final String userName, final String domain) {
        // Keeps the type and server hash and drops only lastModified. An unknown contact ends as
        // "not_set", which storePictureInfo then ignores.
        PictureInfo info = getPictureInfo(userName);
        if (info == null) {
            info = new PictureInfo("not_set");
        }
        storePictureInfo(userName, info.getType(), info.getServerHash(), null);
    }

    /**
     * Check whether current picture in default picture.
     *
     * @param userName user name
     * @return <code>true</code> if current picture is default picture
     */
    public static boolean isDefaultPicture(final String userName) {
        final PictureInfo info = getPictureInfo(userName);
        return info != null && "default".equals(info.getType());
    }

    /**
     * @param userName user name
     * @return current picture info
     */
    private static PictureInfo getPictureInfo(final String userName) {
        // An unknown contact, a missing property or a plain http link all give "not_set". Only
        // text that cannot be parsed gives null.
        PictureInfo info = null;
        final Contact contact = contacts.getContact(userName);
        if (contact != null) {
            final String url = (String) contact.getProperty(ContactField.PICTURE_URL);

            if (url == null) {
                info = new PictureInfo("not_set");
            } else if (url.startsWith("http")) {
                // the picture is a plain link
                info = new PictureInfo("not_set");
            } else {
                try {
                    c json = new c(url);
                    info = new PictureInfo(json);
                } catch (final b e) {
                    Log2.error(LOG_TAG, e.getMessage(), e);
                }
            }
        } else {
            info = new PictureInfo("not_set");
        }
        return info;
    }

    /**
     * @param session session
     * @return {@link PictureInfo} obtained from session data
     */
    public static PictureInfo getSessionPictureInfo(final ClientSession session) {
        // Never returns null. Missing or unparsable session text gives "not_set".
        PictureInfo info = null;
        final String infoStr = ClientSession.getValue("PROFILE_PICTURE_INFO_PROPERTY");
        if (infoStr == null) {
            info = new PictureInfo("not_set");
        } else {
            try {
                c json = new c(infoStr);
                info = new PictureInfo(json);
            } catch (final b e) {
                Log2.error(LOG_TAG, e.getMessage(), e);
                info = new PictureInfo("not_set");
            }
        }
        return info;
    }

    /**
     * Stores picture information.
     *
     * @param type picture type
     * @param lastModified last modified
     * @param session session
     */
    private static void savePictureInfo(final String type, final String lastModified,
            final ClientSession session) {
        PictureInfo info = new PictureInfo(type);
        info.setLastModified(lastModified);

        // store in the session table.
        try {
            session.setString("PROFILE_PICTURE_INFO_PROPERTY",
                    info.toJson().toString());
            ClientSession.commitEdits();
        } catch (final b e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Clears <code>Last-Modified</code> header value.
     *
     * @param userName user name
     * @param session client session
     */
    private static void clearPictureInfo(final String userName, final ClientSession session) {
        // userName is not used. Only lastModified is cleared; type and server hash are kept.
        PictureInfo info = getSessionPictureInfo(session);
        info.setLastModified(null);

        // removes the last modified information
        try {
            session.setString("PROFILE_PICTURE_INFO_PROPERTY",
                    info.toJson().toString());
            ClientSession.commitEdits();
        } catch (final b e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Download picture from the server to the buffer
     *
     * @param userName user name
     * @param size required size
     * @return Contact image or <code>null</code> if no image
     */
    public final byte[] getPictureBytes(String userName, final String size) throws IOException {
        // userName must be non-null because equals is called on it. The serverHash kept from an
        // earlier redirect routes the request to the same node.
        String sessionHash = ClientSession.getValue("hash");
        String currentUserName = ClientSession.getValue("userId");

        // get stored picture info
        PictureInfo info = ProfilePictureManager.getPictureInfo(userName);
        String serverHash = null;
        if (info != null) {
            serverHash = info.getServerHash();
        }

        // and download
        return downloadPicture(userName, size, sessionHash, serverHash,
                userName.equals(currentUserName), 0);
    }

    /**
     * Downloads profile picture using hash provided (hash is used to identify node to handle request).
     *
     * @param userName user name
     * @param size picture size
     * @param sessionHash client session hash
     * @param serverHash server hash for routing requests
     * @param myImage flag specifying if picture is user's own
     * @param redirectsCount number of redirects performed
     * @return downloaded picture bytes or <code>null</code> in case of error
     */
    private byte[] downloadPicture(final String userName, final String size,
            final String sessionHash, final String serverHash, final boolean myImage,
            final int redirectsCount) throws IOException {
        Log2.debug(LOG_TAG, "Downloading profile picture for user: " + userName);
        Log2.debug(LOG_TAG, "                    Is current user: " + myImage);
        Log2.debug(LOG_TAG, "                      Required size: " + size);
        Log2.debug(LOG_TAG, "                        sessionHash: " + (sessionHash == null ? null : "***"));
        Log2.debug(LOG_TAG, "                         serverHash: " + serverHash);
        Log2.debug(LOG_TAG, "                          redirects: " + redirectsCount);

        // Node redirects and 304 retries both raise the count. Calls with a count of 0 to 3 make a
        // request; the fifth call returns null.
        if (redirectsCount > 3) {
            // something wrong with server
            Log2.logError(LOG_TAG, "Max redirects reached!");
            return null;
        }

        final Hashtable<String, Object> parameters = new Hashtable<String, Object>();

        parameters.put("clientSessionHash", sessionHash);
        if (serverHash != null) {
            parameters.put("server", serverHash);
        }
        parameters.put("size", size);

        // "abc@x" becomes "abc" in the request path.
        String actualUserName = userName.contains("@") ? userName.substring(0,
                userName.indexOf("@")) : userName;

        final String lastModifiedHeaderValue;
        PictureInfo info = null;
        if (myImage) {
            info = getSessionPictureInfo(session);
            lastModifiedHeaderValue = getSessionPictureInfo(session).getLastModified();
        } else {
            info = ProfilePictureManager.getPictureInfo(userName);
            if (info == null) {
                lastModifiedHeaderValue = null;
            } else {
                lastModifiedHeaderValue = info.getLastModified();
            }
        }
        // Unparsable contact info falls back to "not_set", so the type comparison below still has
        // a value.
        if (info == null) {
            info = new PictureInfo("not_set");
        }

        // The endpoint is built per call because the user name is part of the path.
        final ApiEndpoint downloadRequest =
                new ApiEndpointBuilder("profilePicture/download/" + actualUserName,
                    "ralnerex.restfulservices.url", "GET")
                .setApiVersion("13")
                .setKeepAlive(false)
                .build();

        String modificationHeaderValue = lastModifiedHeaderValue;

        try {
            // call service
            final RestfulResult result = RestServiceCaller.getInstance().callService3(
                    downloadRequest, parameters, modificationHeaderValue);

            if (result instanceof RedirectResult) {
                final RedirectResult redirectResult = (RedirectResult) result;

                Log2.debug(LOG_TAG, redirectResult.toString());

                final int statusCode = redirectResult.getStatusCode();

                Log2.debug(LOG_TAG, "Redirected (" + statusCode + ") to "
                        + redirectResult.getCid());

                // extracting info from response
                final String type = redirectResult.getHeader("X-Profile-Picture-Type");
                final String serverHash_ = redirectResult.getHeader("X-Server-Hash");
                final String lastModified = redirectResult.getHeader("Last-modified");

                // A redirect without X-Profile-Picture-Type names another node in X-Server-Hash,
                // and the request is repeated there.
                if (type == null) {
                    // This is not type but a redirect to different node!
                    if (serverHash_ != null) {
                        if (!myImage) {
                            // For other users the new hash is stored, so later getPictureBytes
                            // calls go to that node directly. The own picture's hash is not
                            // stored.
                            storePictureInfo(userName, "default", serverHash_, null);
                        } else {
                            Log2.logError(LOG_TAG, "Redirect received for current user!");
                        }
                        // redo with different serverHash
                        return downloadPicture(userName, size, sessionHash, serverHash_, myImage,
                                redirectsCount + 1);
                    } else {
                        Log2.logError(LOG_TAG, "Not redirect result received!");
                        return null;
                    }
                }

                Log2.debug(LOG_TAG, "x-profile-picture-type: " + type);
                Log2.debug(LOG_TAG, "Last-modified: " + lastModified);

                final String previousType = info.getType();
                final String patureUrl = redirectResult.getCid();

                // After a type change, the cached copy belongs to the old picture, so a 304 for it
                // would be wrong. The conditional header is dropped.
                if (!type.equals(previousType)) { // type of picture was changed
                    // Ignoring modification time!
                    modificationHeaderValue = null;
                }

                // fetch picture
                if (myImage) {
                    // The info is saved before fetching, so the new Last-Modified is kept even if
                    // the fetch below fails.
                    savePictureInfo(type, lastModified, session);
                } else {
                    storePictureInfo(userName, type, serverHash, lastModified);
                }
              
                byte[] data = fetchUrl(patureUrl, modificationHeaderValue);
                // A null result from a conditional fetch drops the stored time and fetches once
                // more without the header.
                if (data == null && modificationHeaderValue != null) {
                    if (myImage) {
                        clearPictureInfo(null, session);
                    } else {
                        resetPictureInfo(userName, null);
                    }
                    data = fetchUrl(patureUrl, null);
                }
                return data;
            } else {
                Log2.logError(LOG_TAG, "Invalid download response: " + result.getUrl());
            }
        } catch (final ProtocolException2 e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
        } catch (final HttpStatusException e) {
            // A 304 means the server copy is unchanged, so the bytes come from the matching cache.
            // The own picture is keyed by the fixed ids and others by userName.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // using stored picture
                Log2.debug(LOG_TAG, "Image was not modified");

                final byte[] data;
                if (myImage) {
                    if (size.equals("small")) {
                        data = pictureCache.getBytes("CIC.MY_PICTURE");
                    } else {
                        data = largePictureCache.getBytes("CIC.MY_PICTURE_LARGE");
                    }
                } else {
                    if (size.equals("small")) {
                        data = pictureCache.getBytes(userName);
                    } else {
                        data = largePictureCache.getBytes(userName);
                    }
                }
                // the cached copy is gone, so drop the stored modification time and request again
                if (data == null && modificationHeaderValue != null) {
                    if (myImage) {
                        clearPictureInfo(null, session);
                    } else {
                        resetPictureInfo(userName, null);
                    }
                    // Counting this retry as a redirect means a server that keeps answering 304
                    // stops at the same limit.
                    return downloadPicture(userName, size, sessionHash, serverHash, myImage,
                            redirectsCount + 1);
                } else {
                    return data;
                }
            } else {
                Log2.error(LOG_TAG, e.getMessage(), e);
            }
        }

        // Reached on protocol errors, non-304 status errors and responses that are not redirects.
        return null;
    }

    /**
     * Get my picture as a Bitmap
     * 
     * @return my picture as a Bitmap
     */
    public final Bitmap getMyPicture() {
        return pictureCache.getCachedBitmap("CIC.MY_PICTURE", null, false);
    }
    
    /**
     * Get my LARGE picture as a Bitmap
     * 
     * @return my LARGE picture as a Bitmap
     */
    public final Bitmap getMyLargePicture(ProgressListener listener) {
        return largePictureCache.getImage(null, "CIC.MY_PICTURE_LARGE", listener, null, false);
    }
    
    /**
     * Clears the stored info and the cached copies of my picture
     */
    public final void saveChanges() {
        clearPictureInfo(null, session);
        pictureCache.remove("CIC.MY_PICTURE");
        largePictureCache.remove("CIC.MY_PICTURE_LARGE");
    }

    /**
     * Clear the network picture of someone else
     *
     * @param userName the user name
     */
    public final void clearPicture(final String userName) {
        pictureCache.remove(userName);
        largePictureCache.remove(userName);
    }
    
    @Override
    public final Bitmap getBitmap2(final String contactId) {
        return pictureCache.getBitmap2(contactId);
    }
    
    /**
     * Return the default bitmap for a picture
     * 
     * @return the default bitmap for picture
     */
    @Override
    public final Bitmap getDefaultBitmap() {
        return pictureCache.getDefaultBitmap();
    }
    
    /**
     * @param userName the user name
     * @param size     the size of the picture
     * @return whether the picture is cached
     */
    public final boolean hasPicture(final String userName, final String size) {
        if ("small".equals(size)) {
            return pictureCache.contains(userName);
        } else {
            return largePictureCache.contains(userName);
        }
    }
    
    /**
     * @param userName the user name
     * @param size     the size of the picture
     * @return the cached picture
     */
    public final Bitmap getPicture(final String userName, final String size) {
        if ("small".equals(size)) {
            return pictureCache.getBitmap2(userName);
        } else {
            return largePictureCache.getBitmap2(userName);
        }
    }
    
    /**
     * @param userName the user name
     * @param size     the size of the picture
     * @param data     the picture bytes
     */
    public final void storePicture(final String userName, final String size, final byte[] data) {
        if ("small".equals(size)) {
            // A small picture updates both the stored bytes and the in-memory bitmap. A large
            // picture stores bytes only.
            final Bitmap b = pictureCache.decodeBitmap(data);
            pictureCache.store(userName, data);
            pictureCache.put(userName, b);
        } else {
            largePictureCache.store(userName, data);
        }
    }
    
    /**
     * @param userName the user name
     * @param size     the size of the picture
     * @param data     the picture
     */
    public final void storePicture(final String userName, final String size, final Bitmap data) {
        // Bitmaps are re-encoded as JPEG before they are stored.
        storePicture(userName, size, ImageUtils.toJpegBytes(data));
    }
    
    /**
     * Return the actual file cached
     *
     * @param userName the user name
     * @return the file
     */
    public final File getPictureFile(final String userName) {
        return pictureCache.getFile(userName);
    }

    /**
     * Load the bitmap from this userName
     *
     * @param userName the user name
     * @return the image
     */
    public final Bitmap getInviteAvatar(final String userName, final String size) {
        return pictureCache.getImage(userName, size, null, null, false);
    }

    /**
     * Cache an item with one of these bitmaps.
     * 
     * @param id  ID
     * @param b   Bitmap
     * @param std flag passed to the picture cache
     * @return a version of the bitmap that should be used from now on
     */
    public final Bitmap getAvatar(final String id, final Bitmap b, final boolean std) {
        return pictureCache.getCachedBitmap(id, b, std);
    }
    
    /**
     * Group chats share the group icon. Distribution lists pass the placeholder as their default
     * bitmap, and other contacts pass null.
     */
    public final Bitmap getPictureFor(final Contact contact, final Context context) {
        Bitmap b;
        if (contact.isGroupChat()) {
            b = getGroupPicture(context);
        } else {
            Bitmap defaultBitmap = contact.isDistributionList() ? getPlaceholderPicture(context) : null;
            b = getAvatar(contact.getContactId(), defaultBitmap, false); 
        }
        return b;
    }
    
    /**
     * Synchronized so concurrent first calls load the drawable once. If the drawable is not a
     * BitmapDrawable, the field stays null and the load is tried again on the next call.
     */
    private synchronized Bitmap getGroupPicture(final Context c) {
        if (groupPicture == null) {
            Drawable d = c.getResources().getDrawable(R.drawable.group_icon);
            if (d != null && d instanceof BitmapDrawable) {
                groupPicture = ((BitmapDrawable) d).getBitmap();
            }
        }
        return groupPicture;
    }
    
    private synchronized Bitmap getPlaceholderPicture(final Context c) {
        if (placeholderPicture == null) {
            Drawable d = c.getResources().getDrawable(R.drawable.avatar_placeholder);
            if (d != null && d instanceof BitmapDrawable) {
                placeholderPicture = ((BitmapDrawable) d).getBitmap();
            }
        }
        return placeholderPicture;
    }
    
    /**
     * ImageCache listeners always attach to the small cache.
     */
    @Override
    public final void addListener(final ImageCacheListener listener) {
        this.enqueuePicture(listener, "small");
    }
    
    @Override
    public final void removeListener(final ImageCacheListener listener) {
        this.removePicture(listener, "small");
    }

    /**
     * Add a listener for a picture
     *
     * @param listener the listener
     * @param size     the size of the picture
     */
    public final void enqueuePicture(final ImageCacheListener listener, final String size) {
        if ("small".equals(size)) {
            pictureCache.addListener(listener);
        } else {
            largePictureCache.addListener(listener);
        }
    }

    /**
     * Remove a listener for a picture
     *
     * @param listener the listener
     * @param size     the size of the picture
     */
    public final void removePicture(final ImageCacheListener listener, final String size) {
        if ("small".equals(size)) {
            pictureCache.removeListener(listener);
        } else {
            largePictureCache.removeListener(listener);
        }
    }

}
