package com.ralnerex.util;

/**
 * A {@link ProgressListener} that can ask the progress streams to stop the transfer.
 */
public interface CancelableProgressListener extends ProgressListener {
    boolean isCancelled();
}
