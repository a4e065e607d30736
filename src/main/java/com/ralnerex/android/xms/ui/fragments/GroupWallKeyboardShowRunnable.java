/*
 * Requests the soft keyboard for the fragment's topic edit text through the input method service.
 * Being a Runnable, it can be posted and run later on the UI thread.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.inputmethod.InputMethodManager;

final class GroupWallKeyboardShowRunnable implements Runnable {
    final GroupWallFragment fragment;

    GroupWallKeyboardShowRunnable(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final void run() {
        ((InputMethodManager)fragment.getActivity().getSystemService("input_method")).showSoftInput(fragment.topicEditText, 2);
    }
}
