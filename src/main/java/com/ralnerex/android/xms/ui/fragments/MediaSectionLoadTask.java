/*
 * Loads the contact's media messages at the given position into the fragment's adapter, keeping
 * only non-failed media, and then posts a refresh.
 */
package com.ralnerex.android.xms.ui.fragments;

import java.util.List;

import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.sdk.model.ChatMessage;

final class MediaSectionLoadTask implements Runnable {
    final MediaSectionFragment fragment;
    final int position;

    MediaSectionLoadTask(MediaSectionFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        final Filter2 filter = MediaSectionFragment.getUnfinishedMediaFilter();
        final List<ChatMessage> messages = fragment.client.getCredentialControl().filterMessages(fragment.contact, position,
            filter);
        // Clearing first makes the adapter hold only this query's result, so repeated loads do not
        // duplicate rows.
        fragment.mediaAdapter.clear();
        for (final ChatMessage message : messages) {
            fragment.mediaAdapter.add(message);
        }
        fragment.postRefresh();
    }
}
