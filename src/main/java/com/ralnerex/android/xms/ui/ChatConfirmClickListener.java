/*
 * Handles a dialog click by submitting a ChatAnonymousRequestRunnable to the shared TaskExecutor
 * rather than doing the resend inside the click handler.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

import com.ralnerex.util.TaskExecutor;

final class ChatConfirmClickListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatConfirmClickListener(ChatActivity chatactivity)
    {
        activity = chatactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        TaskExecutor.getInstance().submit(new ChatAnonymousRequestRunnable(this));
    }
}
