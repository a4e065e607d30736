/*
 * Sends the PIN through the fragment when the add-contacts field fires an editor action, either
 * from the soft keyboard action or from a hardware Enter key.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

final class AddContactsEditorActionListener implements TextView.OnEditorActionListener {
    final AddContactsFragment fragment;

    AddContactsEditorActionListener(final AddContactsFragment f) {
        fragment = f;
    }

    @Override
    public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
        // A null event means the soft keyboard's action button fired. For hardware keys only the
        // down event sends, so the matching up event does not send the PIN twice.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            fragment.sendPin();
        }
        // Returning true marks every editor action as handled.
        return true;
    }
}
