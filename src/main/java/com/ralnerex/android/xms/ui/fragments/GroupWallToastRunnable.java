/*
 * Shows a short toast. Its text, built when the runnable runs, is a string resource from the
 * fragment, then a space, then the given message.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.widget.Toast;

final class GroupWallToastRunnable implements Runnable {
    final GroupWallFragment fragment;
    final String message;

    GroupWallToastRunnable(final GroupWallFragment fragment1, final String s) {
        fragment = fragment1;
        message = s;
    }

    @Override
    public final void run() {
        Toast.makeText(fragment.getActivity(), fragment.getString(2131165515) + " " + message, Toast.LENGTH_SHORT).show();
    }
}
