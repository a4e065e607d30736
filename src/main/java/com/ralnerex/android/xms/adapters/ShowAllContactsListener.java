/*
 * Click handler for the "more contacts" row: it makes the invitation list show every contact and
 * triggers a reload.
 */
package com.ralnerex.android.xms.adapters;

import android.view.View;

final class ShowAllContactsListener implements View.OnClickListener
{
    final InvitationListAdapter adapter;

    ShowAllContactsListener(InvitationListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v)
    {
        adapter.showAllContacts();
    }
}
