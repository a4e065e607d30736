/*
 * Confirms reads for the chat's contact off the UI thread and logs the outcome. doInBackground
 * applies the same id rule as ChatLoadTask: a non-null id longer than 8 characters gets
 * confirmBatchRead2 and returns true, and any other id is logged and reported with the user id and
 * returns false. onPostExecute only logs that Boolean.
 */
package com.ralnerex.android.xms.ui;

import android.os.AsyncTask;

import com.ralnerex.android.xms.GroupChatController;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.Log2;

final class MarkReadTask extends AsyncTask {
    final ChatActivity chatActivity;

    MarkReadTask(ChatActivity chatActivity) {
        super();
        this.chatActivity = chatActivity;
    }

    @Override
    protected final Object doInBackground(Object[] notUsed) {
        // The credential control is cast to GroupChatController, so it must be one here.
        final GroupChatController controller = (GroupChatController) XmsControl.getInstance().getClient().getCredentialControl();
        boolean marked = false;
        if (chatActivity.contactId != null && chatActivity.contactId.length() > 8) {
            Log2.debug(ChatActivity.LOG_TAG, "marking messages as read...");
            controller.confirmBatchRead2(chatActivity.contactId);
            marked = true;
        } else {
            Log2.debug(ChatActivity.LOG_TAG, "nothing to mark as read...");
            final String userId = UserUtils.loadUserId();
            Log2.logError(ChatActivity.LOG_TAG, userId + " cannot confirm read to invalid contact: " + chatActivity.contactId);
            ErrorReporter.logError("Invalid contact", userId + " cannot confirm read to invalid contact: " + chatActivity.contactId, ChatActivity.LOG_TAG);
        }
        return marked;
    }

    @Override
    protected final void onPostExecute(Object aBoolean) {
        Boolean marked = (Boolean) aBoolean;
        Log2.debug(ChatActivity.LOG_TAG, "marked as read: " + marked);
    }

}
