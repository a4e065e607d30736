/*
 * Click handler that dismisses the contact list fragment on any click, whatever view was clicked.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.View;

final class ContactListClickListener implements View.OnClickListener {
    final ContactListFragment fragment;

    ContactListClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
