package com.ralnerex.util;

/**
 * Listener interface for progress of transfer operations. 
 * 
 */
public interface ProgressListener {
    /**
     * progress is a whole percent; the progress streams send 100 at exactly total bytes.
     */
    void onProgress(String operation, int progress);
    void onError2(String operation, Exception e);
    void onStart(String operation);
    void onDone(String operation);
}
