package com.ralnerex.android.xms.ui.dialog;

import android.os.Bundle;

import com.ralnerex.android.xms.XmsControl;

/**
 * Confirms leaving a group chat or distribution list, then leaves it.
 */
public class LeaveChatDialog extends ContactActionDialog {

    public static LeaveChatDialog newInstance(final String contactId, final int titleId, final int messageId) {
        final LeaveChatDialog dialog = createDialog(LeaveChatDialog.class, contactId);
        final Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getTitleResId() {
        return getArguments().getInt("titleId");
    }

    @Override
    protected int getMessageResId(final String contactId) {
        return getArguments().getInt("messageId");
    }

    @Override
    protected void performAction(final String contactId) {
        XmsControl.getInstance().getClient().getCredentialControl().leaveGroupChat(contactId);
    }
}
