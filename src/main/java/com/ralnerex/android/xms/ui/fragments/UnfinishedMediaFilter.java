/*
 * Filter accepting only media chat messages that have not failed; null is rejected, and any other
 * non-Timestamped input makes the cast throw ClassCastException.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Timestamped;

final class UnfinishedMediaFilter implements Filter2 {
    @Override
    public final boolean accepts(Object instance) {
        final Timestamped timestamped = (Timestamped) instance;
        return timestamped instanceof MediaChatMessage && !((ChatMessage) timestamped).isFailed();
    }
}
