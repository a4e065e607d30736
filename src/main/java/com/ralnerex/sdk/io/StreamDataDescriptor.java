/*
 * Wraps an input stream with its size and an optional offset and read length. The size is learned
 * lazily if it was not known when the descriptor was built.
 */
package com.ralnerex.sdk.io;

import com.ralnerex.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDataDescriptor {

    private static final String TAG = "StreamDataDescriptor";

    private InputStream inputStream;
    /**
     * -1 means the size is not known yet.
     */
    private int dataSize = -1;

    /**
     * Both stay at -1 until a caller sets them.
     */
    private int offset = -1;
    private int amountToBeRead = -1;

    public StreamDataDescriptor(InputStream inputStream, int length) {

        this.inputStream = inputStream;
        this.dataSize = length;

    }

    public StreamDataDescriptor(byte[] bytes) {

        // A byte array's size is known exactly, so no lazy lookup is needed.
        this(new ByteArrayInputStream(bytes), bytes.length);

    }

    public StreamDataDescriptor(InputStream inputStream) {

        this(inputStream, -1);

    }

    public InputStream getInputStream() {

        return inputStream;

    }

    public void setInputStream(final InputStream inputStream) {

        this.inputStream = inputStream;

    }

    public int getDataSize() {

        // The size comes from available(), which for a byte array stream is the bytes left to
        // read. If that throws, the size stays -1 and the lookup is tried again on the next call.
        if (dataSize == -1) {

            try {

                dataSize = inputStream.available();

            } catch (IOException e) {
                Log.d(TAG, "Error retrieving the data size.");
            }

        }

        return dataSize;

    }

    public void setDataSize(final int dataSize) {

        this.dataSize = dataSize;

    }

    public int getOffset() {

        return offset;

    }

    public void setOffset(final int offset) {

        this.offset = offset;

    }

    public int getAmountToBeRead() {

        return amountToBeRead;

    }

    public void setAmountToBeRead(final int amountToBeRead) {

        this.amountToBeRead = amountToBeRead;

    }

}
