/*
 * Base for sources of media bytes such as JPEG or MP4 content. Subclasses give the content type,
 * media type and how to build a StreamDataDescriptor for a media id. The base class caches one
 * descriptor and reuses it until a rebuild is forced.
 */
package com.ralnerex.sdk.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract class to provide a media data.
 */
public abstract class MediaDataProvider {

    public static final String IMAGE_JPEG_CONTENT_TYPE = "image/jpeg";
    public static final String VIDEO_MP4_CONTENT_TYPE = "video/mp4";
    public static final String VIDEO_3GPP_CONTENT_TYPE = "video/3gpp";

    public abstract String getContentType();
    public abstract int getMediaType();

    private StreamDataDescriptor streamDataDescriptor;

    /**
     * Gives -1 until a descriptor has been created.
     */
    public long getMediaFileSize() {
        return (streamDataDescriptor != null ? streamDataDescriptor.getDataSize() : -1);
    }

    protected abstract StreamDataDescriptor createStreamDataDescriptor(final String mediaId);

    /**
     * Synchronized so two callers cannot both build a descriptor, or close one another's stream
     * while replacing it.
     */
    public final synchronized StreamDataDescriptor getStreamDataDescriptor(String mediaId, boolean forceCreate) {

        if (forceCreate || streamDataDescriptor == null) {

            // The old stream is closed before it is replaced, and a failure to close is ignored so
            // the new descriptor is still created.
            if (streamDataDescriptor != null) {
                try {
                    InputStream inputStream = streamDataDescriptor.getInputStream();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }

            }
            streamDataDescriptor = createStreamDataDescriptor(mediaId);

        }

        return streamDataDescriptor;

    }

    public final StreamDataDescriptor getStreamDataDescriptor(String mediaId) {

        return getStreamDataDescriptor(mediaId, false);

    }

}
