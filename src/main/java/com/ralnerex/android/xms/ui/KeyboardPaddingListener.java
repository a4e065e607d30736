package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.helpers.ViewAnimatorListener;

/**
 * Pads the top of the list by the banner height while the banner is shown.
 */
final class KeyboardPaddingListener implements ViewAnimatorListener {

    final ChatActivity activity;

    KeyboardPaddingListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final void onShown() {
        // Height is read at the moment onShown fires, so a banner not yet laid out adds no
        // padding.
        int bannerHeight = activity.topBanner.getView().getHeight();
        activity.getListView().setPadding(0, bannerHeight, 0, 0);
    }

    @Override
    public final void onHidden() {
        // Resets all four sides, not just the top.
        activity.getListView().setPadding(0, 0, 0, 0);
    }
}
