package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ChatItemFactory;

final class ChatAnonymousRequestRunnable implements Runnable {
    final ChatConfirmClickListener owner;

    ChatAnonymousRequestRunnable(ChatConfirmClickListener chatconfirmclicklistener)
    {
        owner = chatconfirmclicklistener;
    }

    @Override
    public final void run()
    {
        // Resends the open chat's messages since lastResendTime, with a ChatItemFactory for this
        // activity and the current state.
        XmsControl.getInstance().getClient().getCredentialControl()
                .resendPendingMessages(owner.activity.contactId, owner.activity.lastResendTime,
                        new ChatItemFactory(owner.activity), XmsControl.getInstance().getState());
    }
}
