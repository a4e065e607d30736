/*
 * Exports one conversation to a file and emails it. doInBackground checks that the conversation is
 * in the client's message store and has ChatHistoryExporter write it out, returning the file path
 * or a sentinel string. onPostExecute then builds an email subject, body and attachment URI and
 * shares them through the control's EmailShareHelper, or shows an error toast when the sentinel
 * came back.
 */
package com.ralnerex.android.xms;

import android.net.Uri;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.provider.LocalFileProvider;
import com.ralnerex.android.xms.ui.base.AsyncTaskWithSpinnerActivity;
import com.ralnerex.sdk.Client;

/**
 * Task for exporting a conversation.
 */
final class ConversationExportTask extends DialogTask<Void, Void, String> {
    final XmsControl control;
    final String conversationId;
    final AsyncTaskWithSpinnerActivity activity;
    final int notificationId;

    private final String emptyConversationError;

    /**
     * XmsControl.exportConversation passes its lastSenderId here as conversationId and its int
     * conversationId as notificationId.
     */
    ConversationExportTask(final XmsControl control, final ActivityHolder context, String conversationId, AsyncTaskWithSpinnerActivity activity, int notificationId) {
        super(context);
        this.control = control;
        this.conversationId = conversationId;
        this.activity = activity;
        this.notificationId = notificationId;
        // Sentinel result that onPostExecute compares against to tell "nothing to export" apart
        // from a returned file path.
        emptyConversationError = "EMPTY_CONVERSATION_ERROR";
    }

    @Override
    protected final String doInBackground(final Void... args) {
        final Client client = control.getClient();
        // Export runs only when indexOf returns a positive value; any other result, including 0,
        // yields the sentinel.
        if (client.getCredentialControl().getMessageStore().indexOf(conversationId) > 0) {
            final ChatHistoryExporter exporter = new ChatHistoryExporter(control.context, client.getNetworkController(), client.getSession(), client.getCredentialControl().getMessageStore());
            // The exporter gets this task and returns the path of the written file, which becomes
            // the email attachment.
            return exporter.exportToFile(conversationId, this);
        } else {
            // report no chat history is available
            return emptyConversationError;
        }
    }

    @Override
    protected final void onPostExecute(final String result) {
        super.onPostExecute(result);
        // A null result produces neither an email nor a toast.
        if (result != null) {
            if (!emptyConversationError.equals(result)) {
                // build up the subject, message and attachment
                String nickName = control.getClient().getNetworkController().getDisplayName(conversationId);
                String subject = activity.getString(R.string.export_email_subject);
                String text = activity.getString(R.string.export_email_body, nickName);
                // The attachment URI is built from the app's package name and the exported file
                // path.
                Uri attachment = LocalFileProvider.buildLocalUri(control.context.getPackageName(), result);
                // send it using email
                control.notifier.shareByEmail(activity, null, subject, text, attachment, notificationId);
            } else {
                AndroidUtils.showToast(activity, R.string.export_error_toast);
            }
        }
    }
}
