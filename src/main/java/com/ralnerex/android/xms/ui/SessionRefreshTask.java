/*
 * Sends the media prepared by a ChatMediaDataProvider to the chat activity's current contact as a
 * media message.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ChatMediaDataProvider;

final class SessionRefreshTask implements Runnable {
    final ChatMediaDataProvider helper;
    final ChatActivity activity;

    SessionRefreshTask(ChatActivity chatActivity, ChatMediaDataProvider helper) {
        this.activity = chatActivity;
        this.helper = helper;
    }
    
    @Override
    public final void run() {
        // Data is prepared at the local path before sending, because the send call is given that
        // same path and the helper itself.
        this.helper.prepareData(this.helper.getLocalPath());
        XmsControl.getInstance().getSessionHelper();
        ChatHelper.sendMediaMessage(ChatHelper.getGroupName(this.activity.contactId), this.helper.getLocalPath(),
                this.activity.contactId, null, this.helper);
    }
}
