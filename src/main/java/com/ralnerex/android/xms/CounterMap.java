/*
 * Tracks a progress value per transaction id and forwards every callback to an optional downstream
 * listener. onStart registers an id at 0, onProgress overwrites it, and onDone or onError2 remove
 * it, so getDownloadStatus gives -1 for any id not in flight. Map access is synchronized, and each
 * callback reads the volatile listener once into a local.
 */
package com.ralnerex.android.xms;

import com.ralnerex.util.ProgressListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CounterMap implements ProgressListener {

    private final Map<String, Integer> counts = Collections.synchronizedMap(new HashMap<String, Integer>());
    private volatile ProgressListener listener;

    public synchronized final void setProgressListener(final ProgressListener listener) {
        this.listener = listener;
    }

    public final int getDownloadStatus(final String key) {
        Integer count = counts.get(key);
        // An absent key yields -1, for example before onStart or after onDone or onError2 has
        // removed it.
        return count != null ? count : -1;
    }

    @Override
    public final void onStart(final String transactionId) {
        boolean contained;
        // The check and the put share the map's own lock, so while an id stays in the map only its
        // first onStart is stored and forwarded; repeats are swallowed.
        synchronized (counts) {
            contained = counts.containsKey(transactionId);
            if (!contained) {
                counts.put(transactionId, 0);
            }
        }
        // The volatile field is copied once, so the null check and the call use the same reference
        // even if setProgressListener runs meanwhile.
        ProgressListener xl = listener;
        if (!contained && xl != null) {
            xl.onStart(transactionId);
        }
    }

    @Override
    public final void onProgress(final String transactionId, final int progress) {
        counts.put(transactionId, progress);
        ProgressListener xl = listener;
        if (xl != null) {
            xl.onProgress(transactionId, progress);
        }
    }

    @Override
    public final void onDone(final String transactionId) {
        counts.remove(transactionId);
        ProgressListener xl = listener;
        if (xl != null) {
            xl.onDone(transactionId);
        }
    }

    @Override
    public final void onError2(final String transactionId, final Exception e) {
        counts.remove(transactionId);
        ProgressListener xl = listener;
        if (xl != null) {
            xl.onError2(transactionId, e);
        }
    }
}
