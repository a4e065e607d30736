/*
 * Keeps the last reported percentage per message id and forwards each progress event to an
 * optional listener. Each callback updates the map under its own lock, then reads the listener
 * under a separate lock and calls it outside both, so the listener can be swapped concurrently and
 * a slow listener never blocks progress readers. An entry lives from onStart until onDone or
 * onError2.
 */
package com.ralnerex.android.xms;

import com.ralnerex.util.ProgressListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the progress of different operations associated with messages, e.g. sending the image/video and
 * receiving the same image/video.
 */
public class MediaMessageProgressTracker implements ProgressListener {
    /**
     * Zero-length array used only as the monitor for the listener field.
     */
    private final byte[] PROGRESS_LISTENER_LOCK = new byte[0];
    /**
     * Guarded by its own monitor; ids with no entry read as -1.
     */
    private final Map<String, Integer> progressMap = new HashMap<String, Integer>();

    private ProgressListener progressListener;

    public ProgressListener getProgressListener() {
        synchronized (PROGRESS_LISTENER_LOCK) {
            return progressListener;
        }
    }

    public void setProgressListener(final ProgressListener progressListener) {
        synchronized (PROGRESS_LISTENER_LOCK) {
            this.progressListener = progressListener;
        }
    }

    /**
     * @param id   of message to obtain progress for
     * @return percentage of completion, -1 if no progress tracked for given id
     */
    public int getProgress(String id) {
        Integer progress = null;
        synchronized (progressMap) {
            progress = progressMap.get(id);
        }
        // Keeps untracked ids (-1) apart from a transfer that has just started at 0.
        return progress != null ? progress.intValue() : -1;
    }

    @Override
    public void onStart(final String id) {
        synchronized (progressMap) {
            progressMap.put(id, 0);           
        }

        // Copied to a local so the call runs outside the lock and uses one reference even if
        // setProgressListener runs meanwhile.
        ProgressListener listener;
        synchronized (PROGRESS_LISTENER_LOCK) {
            listener = progressListener;
        }

        if (listener != null) {
            listener.onStart(id);
        }
    }

    @Override
    public void onProgress(final String id, final int percentage) {
        synchronized (progressMap) {
            progressMap.put(id, percentage);
        }

        ProgressListener listener;
        synchronized (PROGRESS_LISTENER_LOCK) {
            listener = progressListener;
        }

        if (listener != null) {
            listener.onProgress(id, percentage);
        }
    }

    @Override
    public void onDone(final String id) {
        synchronized (progressMap) {
            // Finished messages are removed rather than set to 100, so getProgress then returns
            // -1.
            progressMap.remove(id);
        }

        ProgressListener listener;
        synchronized (PROGRESS_LISTENER_LOCK) {
            listener = progressListener;
        }

        if (listener != null) {
            listener.onDone(id);
        }
    }

    @Override
    public void onError2(String id, Exception error) {
        synchronized (progressMap) {
            progressMap.remove(id);
        }

        ProgressListener listener;
        synchronized (PROGRESS_LISTENER_LOCK) {
            listener = progressListener;
        }

        if (listener != null) {
            listener.onError2(id, error);
        }

    }
}
