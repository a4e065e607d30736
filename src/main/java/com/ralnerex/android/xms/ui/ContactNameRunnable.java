/*
 * When run, sets the chat subtitle to the given name, leaving the subtitle unchanged when
 * StringUtils.isBlank reports the name blank.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.util.StringUtils;

final class ContactNameRunnable implements Runnable {
    final ChatActivity chatActivity;
    final String contactName;

    ContactNameRunnable(ChatActivity chatActivity, String contactName) {
        this.chatActivity = chatActivity;
        this.contactName = contactName;
    }

    @Override
    public final void run() {
        if (!StringUtils.isBlank(contactName)) {
            chatActivity.setSubtitle(contactName);
        }
    }
}
