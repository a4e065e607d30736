package com.ralnerex.util;

import com.ralnerex.http.WrappedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class wraps around another OutputStream and reports the progress
 * of the writing to a {@link ProgressListener} instance. Notifications are generated either every
 * 512 bytes (mode 1) or every percent (mode 2, the default).
 * 
 */
public final class ProgressOutputStream extends WrappedOutputStream {
    private int bytesWritten = 0;
    private int lastPercent = 0;
    private final int total;
    private final int notifyMode;
    private final ProgressListener listener;
    private final String name;

    public ProgressOutputStream(String name, OutputStream orgStream, ProgressListener lst, int size, int mode) {
        super(orgStream);
        listener = lst;
        this.name = name;
        total = size;
        notifyMode = mode;
    }

    public ProgressOutputStream(String name, OutputStream orgStream, ProgressListener lst, int size) {
        this(name, orgStream, lst, size, 2);
    }

    @Override
    public final void write(int b) throws IOException {
        // Cancel is checked before counting or writing, so the cancelled byte never reaches the
        // wrapped stream.
        if (listener instanceof CancelableProgressListener) {
            final CancelableProgressListener cancelable = (CancelableProgressListener) listener;
            if (cancelable.isCancelled()) // cancel the write immediately
                throw (new LocationUpdateEvent("The operation was canceled by the user."));
        }
        bytesWritten++;

        // Same rule as on the input side: total must be non-zero.
        final int percent = (int) (bytesWritten * 100L / total);
        final int lp = lastPercent;
        lastPercent = percent;

        if (bytesWritten == total) { // 100 %
            listener.onProgress(name, 100);
        } else {
            switch (notifyMode) {
                case 1: // every 512 bytes
                    if (bytesWritten%512 == 0) {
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
        // The listener hears of a byte before it is written, so 100 can be reported for a write
        // that then fails.
        wrapped.write(b);
    }
}
