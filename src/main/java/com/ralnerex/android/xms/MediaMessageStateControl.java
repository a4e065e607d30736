/*
 * Stores a display state per message id in a plain HashMap without synchronization and owns one
 * progress tracker for media transfers.
 */
package com.ralnerex.android.xms;

import java.util.HashMap;
import java.util.Map;

public class MediaMessageStateControl {

    public enum MediaMessageState {
        NOT_DOWNLOADED, BUBBLE_EXPANDED, BUBBLE_COLLAPSED;
    }

    private final Map<String, MediaMessageState> mediaMessageStateMap = new HashMap<String, MediaMessageState>();
    private final MediaMessageProgressTracker mediaMessageProgressTracker = new MediaMessageProgressTracker();

    public MediaMessageProgressTracker getMediaMessageProgressTracker() {
        return mediaMessageProgressTracker;
    }

    /**
     * Sets status of media message explicitly.
     *
     * @param messageId   uuid of message
     * @param newState    one of values of MediaMessageState enum
     */
    public void setStatus(String messageId, MediaMessageState newState) {
        // Overwrites any earlier state for the same id.
        mediaMessageStateMap.put(messageId, newState);
    }

    public void clear() {
        mediaMessageStateMap.clear();
    }

    public MediaMessageState getStatus(String messageId) {
        // Returns null for ids never set or dropped by clear.
        return mediaMessageStateMap.get(messageId);
    }
}
