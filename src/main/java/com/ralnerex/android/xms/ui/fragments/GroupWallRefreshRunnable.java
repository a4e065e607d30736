/*
 * Posted work that refreshes the group's member list by calling updateMembers with false.
 */
package com.ralnerex.android.xms.ui.fragments;

final class GroupWallRefreshRunnable implements Runnable {
    final GroupWallFragment fragment;

    GroupWallRefreshRunnable(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final void run() {
        fragment.updateMembers(false);
    }
}
