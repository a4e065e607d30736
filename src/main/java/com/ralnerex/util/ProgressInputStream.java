package com.ralnerex.util;

import com.ralnerex.http.WrappedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class wraps around another InputStream and reports the progress
 * of the reading to a {@link ProgressListener} instance. Notifications are generated either every
 * 512 bytes (mode 1) or every percent (mode 2, the default).
 * 
 */
public final class ProgressInputStream extends WrappedInputStream {
    private int bytesRead = 0;
    private int lastPercent = 0;
    private final int total;
    private final int notifyMode;
    private final ProgressListener listener;
    private final String name;

    public ProgressInputStream(String name, InputStream orgStream, ProgressListener lst, int size, int mode) {
        super(orgStream);
        listener = lst;
        this.name = name;
        total = size;
        notifyMode = mode;
    }

    public ProgressInputStream(String name, InputStream orgStream, ProgressListener lst, int size) {
        this(name, orgStream, lst, size, 2);
    }

    @Override
    public final int read() throws IOException {
        int c = wrapped.read();
        if (c != -1) { // eos
            if (listener instanceof CancelableProgressListener) {
                final CancelableProgressListener cancelable = (CancelableProgressListener) listener;
                // The byte has already been taken from the wrapped stream, so it is lost when the
                // read is cancelled.
                if (cancelable.isCancelled()) // cancel the read immediately
                    throw (new LocationUpdateEvent("The operation was canceled by the user."));
            }
            bytesRead++;
            // total must be non-zero, or this throws ArithmeticException. Example: with total 1000,
            // byte 10 gives 1%.
            final int percent = (int) (bytesRead * 100L / total);
            final int lp = lastPercent;
            lastPercent = percent;
            // Reaching exactly total bytes always reports 100, whatever the mode.
            if (bytesRead == total) { // 100 %
                listener.onProgress(name, 100);
            } else {
                switch (notifyMode) {
                    case 1: // every 512 bytes
                        if (bytesRead%512 == 0) {
                            listener.onProgress(name, lastPercent);
                        }
                        break;
                    case 2: // every percent
                        if (percent - lp > 0) // at least 1% transfered
                            listener.onProgress(name, lastPercent);
                        break;
                    default:
                        break;
                }
            }
        }
        return c;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = 0;
        int bytePos = off;
        int data = -1;
        // Every byte goes through read(), so counting, notification and the cancel check apply to
        // bulk reads too.
        while (bytesRead < len && (data = read()) != -1) {
            b[bytePos++] = (byte) data;
            bytesRead++;
        }
        // end of stream reached before any byte was read
        if (bytesRead == 0 && len > 0) {
            return -1;
        }
        // A len of 0 returns 0 without reading.
        return bytesRead;
    }
}
