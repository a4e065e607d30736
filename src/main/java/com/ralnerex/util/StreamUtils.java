package com.ralnerex.util;

import com.ralnerex.http.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private StreamUtils () {
        super();
    }



    /**
     * Copies the whole stream to another stream.
     *
     * @param inputStream source Stream.
     * @param out         target OutputStream.
     *
     * @throws IOException
     */
    public static InputStream copy(InputStream inputStream, OutputStream out) throws IOException {
        // Integer.MAX_VALUE means copy until the stream reports end.
        return copyRange(inputStream, out, 0, Integer.MAX_VALUE, false);
    }

    /**
     * Copies part of a stream to another stream. With resetIsNeeded the stream is marked
     * before copying and reset afterwards.
     *
     * @param inputStream   - source Stream.
     * @param out           - target OutputStream.
     * @param offset        - number of bytes to skip.
     * @param count         - number of bytes to copy.
     * @param resetIsNeeded make mark/reset
     * @throws IOException
     */
    public static InputStream copyRange(InputStream inputStream, OutputStream out, int offset, int count, boolean resetIsNeeded) throws IOException {
        if (resetIsNeeded) {
            // Streams without mark support are read fully into memory so reset can work. The
            // returned stream is then that in-memory copy.
            if (!inputStream.markSupported()) {
                inputStream = new ByteArrayInputStream(readAll(inputStream, false));
            }
            // Marked before skipping, so reset returns to the position before the offset.
            inputStream.mark((int) Math.min((long) offset + count, Integer.MAX_VALUE));
        }
        skipFully(inputStream, offset);
        copyBytes(inputStream, out, count);
        if (resetIsNeeded) {
            inputStream.reset();
        }
        // Callers must keep using the returned stream, which may not be the one passed in.
        return inputStream;
    }

    /**
     * Skips count bytes, or up to the end of the stream. A skip that moves nothing reads one byte,
     * so the loop ends at the end of the stream.
     */
    public static void skipFully(InputStream in, long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    break;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    private static void copyAll(InputStream in, ByteArrayOutputStream out) throws IOException {
        copyBytes(in, out, Integer.MAX_VALUE);
    }

    private static void copyBytes(InputStream inputStream, OutputStream out, int count) throws IOException {
        Log2.debug("StreamCopy", "copying " + count + " bytes");
        int totalDataSize = 0;
        // The buffer is at most 10240 bytes and smaller for small counts: count 100 uses 100
        // bytes.
        byte[] buffer = new byte[10240 > count ? count : 10240];
        int readed;
        // Stops at count bytes or when a read returns 0 or -1. Each read asks for no more than
        // what remains.
        while (totalDataSize < count && (readed = inputStream.read(buffer, 0, Math.min(buffer.length, count - totalDataSize))) > 0) {
            totalDataSize += readed;
            out.write(buffer, 0, readed);
        }
        Log2.debug("StreamCopy", "ended with " + totalDataSize + " bytes from " + count + " bytes (" + (count - totalDataSize) + " bytes)");
    }

    /**
     * The output is always closed. The input is closed only when closeInput is set, even if
     * copying throws.
     */
    public static byte[] readAll(InputStream inputStream, boolean closeInput) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            copyAll(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (closeInput) {
                closeStream(inputStream);
            }
            closeOutput(byteArrayOutputStream);
        }
    }

    /**
     * Accepts null and swallows close errors.
     */
    public static void closeOutput(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }


    /**
     * Accepts null and swallows disconnect errors.
     */
    public static void closeResource(Connection resource) {
        try {
            if (resource != null) {
                resource.disconnect();
            }
        } catch (IOException e) {
            // do nothing
        }
    }
}
