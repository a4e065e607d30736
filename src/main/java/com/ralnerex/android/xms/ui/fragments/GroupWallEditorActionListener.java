package com.ralnerex.android.xms.ui.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Handles "Done" events from the soft keyboard.
 *
 */
final class GroupWallEditorActionListener implements TextView.OnEditorActionListener {
    final GroupWallFragment fragment;

    GroupWallEditorActionListener(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        boolean handled;
        // 6 is EditorInfo.IME_ACTION_DONE. The topic is saved, focus is cleared and the keyboard hidden. Returning
        // true consumes the event; other actions return false so default handling runs.
        if (actionId == 6) {
            fragment.saveTopic();
            fragment.topicEditText.clearFocus();
            ((InputMethodManager)fragment.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(
                fragment.topicEditText.getWindowToken(), 0);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
