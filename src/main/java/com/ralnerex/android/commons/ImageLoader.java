/*
 * Queues image URLs for download on an ExecutorService, skips URLs already pending and limits
 * repeat attempts. load pushes a URL onto pendingUrls, records its tag and progress listener, and
 * submits a LoaderWorker when workerActive is false. Package-private helpers peek, remove and
 * count attempts, using the same pendingUrls lock as load. Downloads try each ImageDownloader in
 * order, and results go to every registered ImageLoadListener.
 */
package com.ralnerex.android.commons;

import android.content.Context;
import android.text.format.DateUtils;

import com.ralnerex.android.commons.cache2.TimedCache;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

public class ImageLoader {
    protected static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Used when the constructor receives a null downloader array.
     */
    public static final ImageDownloader defaultDownloader = new UrlImageDownloader();

    final Context context;
    /**
     * Guarded by its own monitor; as a Stack, peek returns the most recently added URL.
     */
    final Stack<String> pendingUrls;
    final Map<String, ProgressListener> callbacks = Collections.synchronizedMap(new HashMap<String, ProgressListener>());
    final Map<String, String> urlTags = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Per-URL failure counts that load checks against maxAttempts; built with a one-minute time
     * argument.
     */
    final TimedCache<String, Integer> attemptCounts;
    /**
     * Read by load to decide whether to submit a worker; volatile so a write from another thread
     * is seen.
     */
    volatile boolean workerActive;
    private final ImageDownloader[] downloaders;
    private final int maxAttempts;
    private final ExecutorService executor;
    private final Set<ImageLoadListener> listeners;
    /**
     * When true, a listener's onStart fires as soon as its URL is queued.
     */
    private final boolean notifyOnQueue;

    public ImageLoader(Context pContext, ExecutorService pExecutor, int pMaxAttempts, ImageDownloader... pDownloaders) {
        this(pContext, pExecutor, pMaxAttempts, false, pDownloaders);
    }

    public ImageLoader(Context pContext, ExecutorService pExecutor, int pMaxAttempts, boolean pNotifyOnQueue,
            ImageDownloader... pDownloaders) {
        if (pContext == null) {
            throw new IllegalArgumentException("'context' must not be null!");
        }

        notifyOnQueue = pNotifyOnQueue;

        pendingUrls = new Stack<String>();
        listeners = Collections.synchronizedSet(new HashSet<ImageLoadListener>());
        context = pContext;
        if (pDownloaders == null) {
            downloaders = new ImageDownloader[] {defaultDownloader};
        } else {
            downloaders = pDownloaders;
        }

        maxAttempts = pMaxAttempts;
        executor = pExecutor;

        attemptCounts = new TimedCache<String, Integer>(DateUtils.MINUTE_IN_MILLIS);
    }

    public final void load(String tag, String url, ProgressListener listener) {
        // Nothing to do once the executor has been shut down
        if (executor.isShutdown()) {
            return;
        }

        // The lock makes the contains check and the add one step, so two callers cannot queue the
        // same URL twice.
        synchronized (pendingUrls) {
            // A URL already pending is ignored, along with its new tag and listener.
            if (!pendingUrls.contains(url)) {
                Integer attempts = attemptCounts.get(url);
                // Example with maxAttempts 3: no entry, 1 or 2 let the URL be queued; 3 rejects it
                // while that entry stays in attemptCounts.
                if (attempts == null || attempts.intValue() < maxAttempts) {
                    pendingUrls.add(url);

                    if (tag != null) {
                        urlTags.put(url, tag);
                    }

                    if (listener != null) {
                        if (notifyOnQueue) {
                            listener.onStart(url);
                        }
                        callbacks.put(url, listener);
                    }

                    if (!workerActive) {
                        executor.execute(new LoaderWorker(this));
                    }
                }
            }
        }
    }

    /**
     * The first failure stores 1 and each later one adds 1; this runs outside the pendingUrls
     * lock.
     */
    final void incrementAttemptCount(String url) {
        Integer attempts = attemptCounts.get(url);
        Integer updated = attempts == null ? Integer.valueOf(1) : Integer.valueOf(attempts.intValue() + 1);
        attemptCounts.put(url, updated);
    }

    final void removePendingUrl(String url) {
        synchronized (pendingUrls) {
            pendingUrls.remove(url);
        }
    }

    final boolean hasPendingUrls() {
        synchronized (pendingUrls) {
            return !pendingUrls.empty();
        }
    }

    /**
     * Stack.peek throws EmptyStackException on an empty stack, so callers check hasPendingUrls
     * first.
     */
    final String peekPendingUrl() {
        synchronized (pendingUrls) {
            return pendingUrls.peek();
        }
    }

    /**
     * Tries downloaders in array order and returns the first non-empty result; null or zero-length
     * counts as a miss, and an IOException thrown by a downloader ends the loop.
     */
    protected final byte[] downloadImage(String tag, String uri, ProgressListener listener) throws IOException {
        byte[] d;

        for (ImageDownloader downloader : downloaders) {
            d = downloader.download(tag, uri, listener);

            if (d != null && d.length > 0) {
                return d;
            }
        }

        throw new IOException("Failed to download image from the given URI: " + uri);
    }

    public final void addListener(ImageLoadListener listener) {
        listeners.add(listener);
    }

    protected final void notifyImageLoaded(String uri, String url, byte[] data) {
        // Iterates a copy, so listeners can be added during notification and the synchronized
        // set's lock is not held while callbacks run.
        for (ImageLoadListener listener : new ArrayList<ImageLoadListener>(listeners)) {
            listener.storeBytes(url, data);
        }
    }

    protected final void notifyImageFailed(String uri, String url) {
        for (ImageLoadListener listener : new ArrayList<ImageLoadListener>(listeners)) {
            listener.invalidate(url);
        }
    }
}
