/*
 * Handles the mute toggle by disabling the topic row and asking the fragment to toggle muting. The
 * checked state passed in is not read.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.widget.CompoundButton;

final class GroupWallCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final GroupWallFragment fragment;

    GroupWallCheckedChangeListener(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton checkbox, final boolean isChecked) {
        fragment.topicRow.setEnabled(false);
        fragment.toggleMute();
    }
}
