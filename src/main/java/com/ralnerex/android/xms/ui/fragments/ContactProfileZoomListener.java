/*
 * Opens the full-screen profile picture viewer from a contact's avatar and tells it where the
 * zoomed image should start on screen. The image is scaled to fit inside the avatar frame minus
 * its padding, then centred on the avatar's on-screen position.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.View;

import com.ralnerex.android.xms.ui.ProfilePictureViewActivity;

final class ContactProfileZoomListener implements View.OnClickListener {
    final ContactProfileFragment fragment;

    ContactProfileZoomListener(final ContactProfileFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final void onClick(final View view) {
        // Removes the frame's click listener first, so further taps on the frame do nothing once
        // the viewer has been started.
        fragment.avatarFrame.setOnClickListener(null);
        final int[] location = new int[2];
        fragment.avatar.getLocationOnScreen(location);
        final int offset = fragment.avatarFrame.getPaddingTop();
        // The top padding is used on both axes. Example: a 200x200 frame with padding 10 and a
        // 360x240 image gives min(180/360, 180/240) = 0.5, so the zoomed size is 180x120.
        final float scale = Math.min(
            (float)(fragment.avatarFrame.getWidth() - offset * 2) / (float)fragment.profileImage.getWidth(),
            (float)(fragment.avatarFrame.getHeight() - offset * 2) / (float)fragment.profileImage.getHeight());
        final int zoomedWidth = (int)((float)fragment.profileImage.getWidth() * scale);
        final int zoomedHeight = (int)((float)fragment.profileImage.getHeight() * scale);
        // Centres the zoomed image on the avatar. Example: an avatar at (40,100) sized 100x100
        // with a 180x120 image gives startX = 40+50-90 = 0 and startY = 100+50-60 = 90.
        final int startY = location[1] + fragment.avatar.getHeight() / 2 - zoomedHeight / 2;
        final int startX = location[0] + fragment.avatar.getWidth() / 2 - zoomedWidth / 2;
        ProfilePictureViewActivity.start(fragment.getActivity(), fragment.contactId, startX, startY, zoomedWidth, zoomedHeight);
        // Zero for both animations turns off the default activity transition.
        fragment.getActivity().overridePendingTransition(0, 0);
    }
}
