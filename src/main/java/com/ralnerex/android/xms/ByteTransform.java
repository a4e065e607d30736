package com.ralnerex.android.xms;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.android.commons.ImageDownloader;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;

public abstract class ByteTransform implements ImageDownloader {
    private final XmsErrorHandler errorHandler;

    protected ByteTransform(final XmsErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public final byte[] download(final String targetId, final String url, final ProgressListener listener) throws IOException {
        byte[] raw = null;
        if (url.startsWith("http")) {
            try {
                final byte[] data;
                data = RestServiceCaller.getInstance().downloadData(url, "image/png,image/jpeg,image/gif,application/json;", listener);
                raw = transform(data);
            } catch (final ProtocolException2 e) {
                Log2.error("ImageDownloadable", "Failed to download photo from: " + url, e);
                errorHandler.accept(e);
                // The error handler sees the original exception, and the caller gets an
                // IOException that carries only its message.
                throw new IOException("Failed to download photo: " + e.getMessage()); // NOPMD
            }
        }
        return raw;
    }

    /**
     * Turns the downloaded bytes into the bytes that download returns.
     */
    protected abstract byte[] transform(byte[] raw);
}
