/*
 * Wraps one photo or video referenced by a content URI as a MediaCache, which ChatHelper hands to
 * ChatControl.resendRequest when the media has no remote URL. The constructor reads the URI to
 * decide whether the media is already remote or has a local id, and generates an id when there is
 * no local path. createDescriptor supplies the bytes or stream to send: type 1 goes through
 * getCachedData and type 3 through prepareData. Both paths end in cacheMediaData, which stores
 * bytes through the app lifecycle, backs up video metadata and sets the prepared flag.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.provider.XMSMediaProvider;
import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.sdk.media.StreamDataDescriptor;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.util.Log2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Chat message interface to Media data.
 */
public final class ChatMediaDataProvider extends MediaCache {

    private final Uri contentUri;
    private final int mediaType;
    private final String mimeType;
    private String localPath;
    private final long fileSize;
    private final long duration;
    private final Activity activity;
    /**
     * Optional preview image; it is turned into JPEG bytes at most once and then set to null.
     */
    private Bitmap previewBitmap;
    private final boolean outgoing;
    private String remoteUrl;
    /**
     * Set by cacheMediaData, so that createDescriptor prepares video data only on its first call.
     */
    private boolean prepared;

    public ChatMediaDataProvider(final Activity activity, final Uri uri, final int mediaType,
            final boolean outgoing) {
        // A file size and duration of -1 mean unknown. getSize then falls back to MediaCache, and
        // no duration is stored for video.
        this(activity, uri, null, mediaType, -1, -1, null, outgoing);
    }

    public ChatMediaDataProvider(final Activity activity, final MediaChatMessage message, final boolean outgoing) {
        this(activity, XMSMediaProvider.buildUriFromEntity(message, activity.getPackageName()), null,
                message.getMediaType(), message.getFileSize(), -1, message.getContentType(), outgoing);
        // The message text becomes the media name.
        setName(message.getMessage());
    }

    public ChatMediaDataProvider(final Activity activity, final Uri uri, final Bitmap bitmap,
            final int mediaType,
            final long fileSize, final long duration, final String mimeType, final boolean outgoing) {
        this.activity = activity;
        this.contentUri = uri;
        this.mediaType = mediaType;
        this.previewBitmap = bitmap;
        this.fileSize = fileSize;
        this.duration = duration;
        this.mimeType = mimeType;
        this.outgoing = outgoing;
        // For a media provider URI, an id starting with http marks media already on the server and
        // becomes remoteUrl, while any other id is the local path. In the remote case localPath
        // stays null, so a fresh id is generated below.
        if (uri != null && XMSMediaProvider.isMediaUri(uri)) {
            final String id = XMSMediaProvider.getMediaId(uri, activity.getPackageName());
            if (id != null) {
                if (id.startsWith("http")) {
                    remoteUrl = id;
                } else {
                    localPath = id;
                }
            }
        }
        if (localPath == null) {
            localPath = XmsControl.getInstance().getClient().getCredentialControl().generateId();
        }
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public int getCapacity() {
        return mediaType;
    }

    @Override
    public boolean isEnabled() {
        return outgoing;
    }

    @Override
    public String getFileName() {
        // A stored MIME type is returned as is. Without one, type 1 defaults to JPEG, type 3 to
        // 3GPP, and any other type returns null.
        if (mimeType == null) {
            switch (mediaType) {
                case 1:
                    return "image/jpeg";
                case 3:
                    return "video/3gpp";
            }
        }
        return mimeType;
    }

    @Override
    public long getSize() {
        return (fileSize != -1) ? fileSize : super.getSize();
    }

    /**
     * Retrieves media data for caching.
     */
    private byte[] getCachedData(final String id) {
        // Bytes the lifecycle already holds are returned directly. Otherwise they are built from
        // the preview bitmap or decoded from the content URI, cached, and read back, so the result
        // is whatever the lifecycle stored and may still be null.
        byte[] data = XmsControl.getInstance().getLifecycle().loadMediaBytes(id, mediaType);
        if (data == null) {
            if (previewBitmap != null) {
                data = ImageUtils.toJpegBytes(previewBitmap);
            } else {
                try {
                    data = ImageUtils.decodeToJpegBytes(XmsControl.getInstance().getAppContext().
                            getContentResolver(), contentUri);
                } catch (Exception e) {
                    Log2.error("ChatMediaDataProvider", "Error processing media from URI:" + contentUri, e);
                    // A decoding failure is logged and shown as a toast; data stays null and
                    // nothing is cached.
                    AndroidUtils.showToast(activity, R.string.mms_preview_decoding_error);
                }
            }
            if (data != null) {
                cacheMediaData(id, data);
                if (previewBitmap != null) {
                    previewBitmap = null;
                }
            }
            data = XmsControl.getInstance().getLifecycle().loadMediaBytes(id, mediaType);
        }
        return data;
    }

    @Override
    public StreamDataDescriptor createDescriptor(final String id) {
        try {
            StreamDataDescriptor ret;
            switch (mediaType) {
                case 1:
                    ret = new StreamDataDescriptor(getCachedData(id));
                    break;
                case 3:
                    // The stream is wrapped whenever it does not support mark, so the descriptor
                    // always gets a markable stream. On the first call the data is also prepared,
                    // so the video is cached and backed up before its stream is returned.
                    InputStream is = activity.getContentResolver().openInputStream(contentUri);
                    if (!is.markSupported()) {
                        is = new BufferedInputStream(is);
                    }
                    if (!prepared) {
                        prepareData(id);
                    }
                    ret = new StreamDataDescriptor(is);
                    break;
                default:
                    ret = null;
                    break;
            }
            return ret;
        } catch (Exception e) {
            Log2.error("ChatMediaDataProvider", "Unable to retrieve InputStream for msgId: " + id
                    + ", contentUri: " + contentUri, e);
            return null;
        }
    }

    /**
     * Caches the media data and, for video, stores its content values.
     *
     * @param id Message id
     */
    public void prepareData(final String id) {
        cacheMediaData(id, null);
    }

    private void cacheMediaData(final String id, byte[] previewPhotoData) {
        // Bytes are saved only if the lifecycle holds nothing for this id and type, so repeated
        // calls never overwrite them. Sources are tried in order: the bytes passed in, then the
        // preview bitmap, then decoding the URI by media type.
        if (!XmsControl.getInstance().getLifecycle().hasMedia(id, mediaType)) {
            if (previewPhotoData == null && previewBitmap != null) {
                previewPhotoData = ImageUtils.toJpegBytes(previewBitmap);
                previewBitmap = null;
            }

            if (previewPhotoData == null) {
                try {
                    switch (mediaType) {
                        case 1:
                            previewPhotoData = ImageUtils.decodeToJpegBytes(XmsControl.getInstance().getAppContext().
                                    getContentResolver(), contentUri);
                            break;
                        case 3:
                            previewPhotoData = ImageUtils.getImageBytes(XmsControl.getInstance().getAppContext().
                                    getContentResolver(), contentUri);
                            break;
                    }
                } catch (IOException e) {
                    Log2.error("ChatMediaDataProvider", "Unable to retrieve the media previewPhotoData for: "
                            + contentUri, e);
                }
            }
            if (previewPhotoData != null) {
                XmsControl.getInstance().getLifecycle().saveMedia(id, mediaType, previewPhotoData);
            }
        }
        // Video metadata is backed up on every call, even when the bytes were already present.
        // Each column is added only when its value is known: a non-null MIME type, a positive
        // duration, a positive file size.
        switch (mediaType) {
            case 3:
                final ContentValues values = new ContentValues();
                if (mimeType != null) {
                    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                }
                if (duration > 0) {
                    values.put(MediaStore.Video.Media.DURATION, duration);
                }
                if (fileSize > 0) {
                    values.put(MediaStore.MediaColumns.SIZE, fileSize);
                }
                XmsControl.getInstance().getLifecycle().backupVideo(id, contentUri, values);
                break;
        }
        // Set even when no bytes could be saved, so a later createDescriptor does not prepare
        // again.
        prepared = true;
    }
}
