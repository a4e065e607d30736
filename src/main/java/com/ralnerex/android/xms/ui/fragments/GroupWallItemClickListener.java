/*
 * Opens the profile of the tapped group member. The contact is found by list position in the
 * fragment's member adapter, and its runtime class and contact id are passed to the activity
 * helper.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.sdk.model.Contact;

/**
 * Handles list item clicks.
 *
 */
final class GroupWallItemClickListener implements AdapterView.OnItemClickListener {
    final GroupWallFragment fragment;
    final Activity activity;

    GroupWallItemClickListener(final GroupWallFragment fragment1, final Activity activity1) {
        fragment = fragment1;
        activity = activity1;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The click position indexes the member adapter directly.
        final Contact contact = fragment.memberAdapter.getContactAt(position);
        ActivityHelper.openContactProfile(activity, contact.getClass(), contact.getContactId(), null);
    }
}
