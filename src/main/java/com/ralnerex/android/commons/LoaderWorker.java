package com.ralnerex.android.commons;

import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;

/**
 * Downloads the pending URLs of an {@link ImageLoader}, the most recently queued first, until
 * none is left. A failed URL has its attempt count raised.
 */
final class LoaderWorker implements Runnable {
    private final ImageLoader loader;

    LoaderWorker(ImageLoader loader) {
        this.loader = loader;
        // Set at once, so further loads queue on this worker instead of starting another.
        loader.workerActive = true;
    }

    @Override
    public void run() {
        boolean stopped = false;
        try {
            while (true) {
                final String url;
                synchronized (loader.pendingUrls) {
                    if (!loader.hasPendingUrls()) {
                        loader.workerActive = false;
                        stopped = true;
                        return;
                    }
                    url = loader.peekPendingUrl();
                }
                final String tag = loader.urlTags.remove(url);
                final ProgressListener listener = loader.callbacks.remove(url);
                try {
                    final byte[] data = loader.downloadImage(tag, url, listener);
                    loader.notifyImageLoaded(tag, url, data);
                    if (listener != null) {
                        listener.onDone(url);
                    }
                } catch (IOException e) {
                    Log2.error(ImageLoader.TAG, "Loading image failed: " + url, e);
                    loader.incrementAttemptCount(url);
                    loader.notifyImageFailed(tag, url);
                    if (listener != null) {
                        listener.onError2(url, e);
                    }
                } finally {
                    loader.removePendingUrl(url);
                }
            }
        } finally {
            if (!stopped) {
                loader.workerActive = false;
            }
        }
    }
}
