package com.ralnerex.android.xms.ui.dialog;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;

/**
 * Confirms removing a conversation, then deletes its messages.
 */
public class RemoveChatDialog extends ContactActionDialog {

    public static RemoveChatDialog newInstance(final String contactId) {
        return createDialog(RemoveChatDialog.class, contactId);
    }

    @Override
    protected int getTitleResId() {
        return R.string.chatlist_chat_dialog_confirmdelete_title;
    }

    @Override
    protected int getMessageResId(final String contactId) {
        return R.string.chatlist_chat_dialog_confirmdelete;
    }

    @Override
    protected void performAction(final String contactId) {
        XmsControl.getInstance().getClient().getCredentialControl().deleteConversation(contactId);
    }
}
