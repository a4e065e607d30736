/*
 * Pairs an input stream with its size in bytes, where -1 means the size is not known yet. Limit
 * and offset also default to -1 and are only stored and returned here.
 */
package com.ralnerex.sdk.media;

import com.ralnerex.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Describes a stream of data and its size.
 */
public final class StreamDataDescriptor {
    private InputStream stream;
    private int size = -1;
    private int limit = -1;
    private int offset = -1;

    /**
     * Return the data stream.
     */
    public final InputStream getStream() {
        return stream;
    }

    public StreamDataDescriptor(final InputStream stream, final int size) {
        this.stream = stream;
        this.size = size;
    }

    public StreamDataDescriptor(final byte[] data) {
        // A byte array gives the exact size up front.
        this(new ByteArrayInputStream(data), data.length);
    }

    public StreamDataDescriptor(final InputStream stream) {
        this(stream, -1);
    }

    public final void setStream(InputStream inputStream) {
        stream = inputStream;
    }

    /**
     * Return the data size, taken from the stream when it is not known yet.
     */
    public final int getSize() {

        if (size == -1) {
            try {
                // available() reports bytes readable without blocking, e.g. the full length of a
                // ByteArrayInputStream not yet read; the value is kept, so later calls do not ask
                // the stream again.
                size = stream.available();
            } catch (IOException e) {
                // On failure size stays -1, so the next call tries again.
                Log2.debug("StreamDataDescriptor", "Error retrieving the data size.");
            }
        }

        return size;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

}
