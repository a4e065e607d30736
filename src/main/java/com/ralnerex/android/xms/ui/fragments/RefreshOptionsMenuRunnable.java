/*
 * Runs on the UI thread to redraw the group wall and to invalidate the host activity's options
 * menu after a change to the group contact.
 */
package com.ralnerex.android.xms.ui.fragments;

final class RefreshOptionsMenuRunnable implements Runnable {
    final GroupWallContactListener contactListener;

    RefreshOptionsMenuRunnable(final GroupWallContactListener cl) {
        this.contactListener = cl;
    }

    @Override
    public final void run() {
        contactListener.fragment.refreshView();
        contactListener.fragment.getActivity().supportInvalidateOptionsMenu();
    }
}
