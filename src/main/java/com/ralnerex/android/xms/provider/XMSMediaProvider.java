/*
 * Maps content URIs under the package's ".media" authority to contact pictures, photos and videos,
 * and builds those URIs for the rest of the app. One shared UriMatcher sorts paths into code 1
 * (contactpicture), 2 (photos) and 3 (videos). getMediaId strips the matched prefix and decodes
 * the remaining segment, and query and openFile hand that ID to the data manager or lifecycle. The
 * build methods encode the ID into a single path segment, so getMediaId can recover it unchanged.
 * Writes are ignored.
 */
package com.ralnerex.android.xms.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.util.Log2;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves contact pictures, photos and videos under the "&lt;package&gt;.media" authority.
 */
public class XMSMediaProvider extends ContentProvider
{
    /**
     * Built once per process by getMatcher from the first package name it receives. It is static
     * so that the public helpers can use it without a provider instance.
     */
    private static volatile UriMatcher matcher;

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder)
    {
        Cursor buildQuery = null;
        // Only media URIs with no selection arguments are answered; anything else yields a null
        // cursor.
        if (isMediaUri(uri) && selectionArgs == null)
        {
            final String mediaId = getMediaId(uri, getContext().getPackageName());

            // photos are media type 1, videos media type 3
            Integer mediaType = null;
            // Contact picture URIs (code 1) leave mediaType null and so fall through to the null
            // result.
            switch (getMatcher(getContext().getPackageName()).match(uri))
            {
                case 2:
                    mediaType = 1;
                    break;

                case 3:
                    mediaType = 3;
                    break;
            }

            if (mediaType != null && mediaId != null)
            {
                final Cursor cursor = XmsControl.initialize(getContext())
                        .getLifecycle().queryMediaCursor(mediaId, mediaType);

                // The lifecycle's cursor is returned wrapped in a single-entry MergeCursor.
                buildQuery = new MergeCursor(new Cursor[]{ cursor });
            }
            else
            {
                Log2.debug("XMSMediaProvider", "returning null for mediaType = " + mediaType + ", mediaId = " + mediaId);
            }
        }
        return buildQuery;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        // Deletion does nothing and reports zero rows.
        return 0;
    }

    @Override
    public String getType(final Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        // we don't support insertion of media data here
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs)
    {
        // updates are not supported
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
    {
        Log2.debug("XMSMediaProvider", "openFile() called with uri: " + uri);

        ParcelFileDescriptor pfd = null;

        // An unmatched URI reaches no case, and a file that cannot be resolved leaves pfd null, so
        // the caller gets null rather than a FileNotFoundException. The mode argument is never
        // consulted, and every descriptor is read-only.
        final int idx = getMatcher(getContext().getPackageName()).match(uri);
        final String mediaId = getMediaId(uri, getContext().getPackageName());
        switch (idx)
        {
            case 1:
                final File mediaFile = XmsControl.initialize(getContext())
                        .getDataManager().getPictureFile(mediaId);
                if (mediaFile != null)
                {
                    final ParcelFileDescriptor p = ParcelFileDescriptor.open(mediaFile,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    pfd = p;
                }
                break;

            case 2:
                final File photo = XmsControl.initialize(getContext())
                        .getLifecycle().resolveMediaFile(mediaId, 1);
                if (photo != null)
                {
                    final ParcelFileDescriptor p = ParcelFileDescriptor.open(photo,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    pfd = p;
                }
                break;

            case 3:
                final File video = XmsControl.initialize(getContext())
                        .getLifecycle().resolveMediaFile(mediaId, 3);
                if (video != null)
                {
                    final ParcelFileDescriptor p = ParcelFileDescriptor.open(video,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    pfd = p;
                }
                break;
        }
        return pfd;
    }

    private static UriMatcher getMatcher(final String packageName)
    {
        // Once a matcher is stored, later package names are ignored. Concurrent first calls may
        // each build one, and the last write is kept.
        if (matcher == null)
        {
            final String authority = packageName + ".media";
            final UriMatcher m = new UriMatcher(UriMatcher.NO_MATCH);
            // "*" matches exactly one path segment, so an ID must arrive with its slashes
            // percent-encoded, as appendEncodedId does.
            m.addURI(authority, "contactpicture/*", 1); // encoded media ID
            m.addURI(authority, "photos/*", 2);
            m.addURI(authority, "videos/*", 3);
            matcher = m;
        }
        return matcher;
    }

    public static String getMediaId(final Uri uri, final String packageName)
    {
        String id = null;
        switch (getMatcher(packageName).match(uri))
        {
            case 3:
                // The prefix is stripped from the encoded path and decoded afterwards.
                // "/photos/a%2Fb" gives "a%2Fb" and then "a/b".
                id = uri.getEncodedPath().replaceFirst("/videos/", "");
                break;
            case 2:
                id = uri.getEncodedPath().replaceFirst("/photos/", "");
                break;
            case 1:
                id = uri.getEncodedPath().replaceFirst("/contactpicture/", "");
                break;
        }
        // id stays null when the URI matches none of the three patterns.
        if (id != null)
        {
            id = Uri.decode(id);
        }
        return id;
    }

    public static Uri buildUriFromEntity(final MediaChatMessage message, final String packageName)
    {
        return buildMediaUri(message.getMediaType(),
                                    message.getId(),
                                    message.getMediaUrl(),
                                            packageName);
    }

    public static Uri buildMediaUri(final int mediaType, final String messageId, final String mediaUrl, final String packageName)
    {
        // Media types other than 1 (photos) and 3 (videos) leave uri null, and the result is then
        // null.
        Uri uri = null;
        switch (mediaType)
        {
            case 3:
                uri = Uri.parse("content://" + packageName + ".media/videos");
                break;
            case 1:
                uri = Uri.parse("content://" + packageName + ".media/photos");
                break;
        }
        // primarily use the media URL, fall back to the ID of the message when there is none.
        final String itemId = mediaUrl != null ? mediaUrl : messageId;
        return appendEncodedId(uri, itemId);
    }

    public static Uri buildContactPictureUri(ContactBase contact, String packageName)
    {
        // only contact pictures that are already cached are referenced
        final File cachedFile = XmsControl.getInstance().getDataManager()
                .getPictureFile(contact.getContactId());
        final Uri builtUri = Uri.parse("content://" + packageName + ".media/contactpicture");
        // Null unless the picture is already in the data manager's cache. ContactRowAdder then
        // falls back to the default avatar.
        return ((cachedFile != null && cachedFile.exists()) ? appendEncodedId(builtUri, contact.getContactId()) : null);
    }

    private static Uri appendEncodedId(final Uri uriBuilder, final String nonEncodedId)
    {
        // Uri.encode turns "/" into "%2F", which keeps the ID a single path segment. A null base
        // URI gives null.
        return (uriBuilder != null ? Uri.withAppendedPath(uriBuilder, Uri.encode(nonEncodedId)) : null);
    }

    /**
     * Any authority starting with "com.ralnerex.android.xms" and ending in ".media" counts, whatever
     * the exact package. A null URI gives false.
     */
    public static boolean isMediaUri(final Uri uri)
    {
        boolean isMediaUri = false;
        if (uri != null)
        {
            final String authority = uri.getAuthority();
            if (authority.startsWith("com.ralnerex.android.xms") && authority.endsWith(".media"))
            {
                isMediaUri = true;
            }
        }
        return isMediaUri;
    }
}
