/*
 * Sends the typed text to the open chat's contact when its dialog is clicked, using the group id
 * or null, and then clears the input field after the text has been read.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

import com.ralnerex.android.xms.XmsControl;

final class ChatAnonymousSendListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatAnonymousSendListener(ChatActivity chatactivity)
    {
        activity = chatactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        String s = activity.getGroupIdOrNull();
        XmsControl.initialize(activity.getApplicationContext()).getClient().getCredentialControl().sendTextMessage(s, activity.contactId, activity.inputField.getText().toString());
        activity.clearInput();
    }
}
