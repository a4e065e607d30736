/*
 * Resends the chat's selected items when any button of the dialog it is attached to is clicked;
 * the button index is ignored.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

final class ChatActionClickListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatActionClickListener(ChatActivity chatactivity)
    {
        activity = chatactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.resendSelected();
    }
}
