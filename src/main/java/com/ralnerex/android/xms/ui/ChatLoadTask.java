/*
 * Loads the chat's contact in the background and then updates the chat screen with it.
 * doInBackground loads the contact by the activity's contactId and, for a found contact, loads the
 * current group chat when it is a group, adds it if new and requests an update. It then submits a
 * read confirmation when the id passes the length check. onPostExecute gets the same contact,
 * possibly null, fills the screen from it and clears chatActivity.loadTask on every path.
 */
package com.ralnerex.android.xms.ui;

import android.os.AsyncTask;
import android.os.Bundle;

import com.ralnerex.android.xms.GroupChatController;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

final class ChatLoadTask extends AsyncTask {
    /**
     * Checked in onPostExecute together with isCancelled(); volatile so a write from any thread is
     * seen by the UI thread there.
     */
    public volatile boolean cancelRequested = false;
    final ChatActivity chatActivity;

    ChatLoadTask(ChatActivity chatActivity) {
        super();
        this.chatActivity = chatActivity;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        final XmsControl control = XmsControl.getInstance();
        final Client client = control.getClient();
        final ContactControl networkController = client.getNetworkController();
        final GroupChatController credentialController = (GroupChatController) client.getCredentialControl();
        // A null result sends control to the subtitle branch instead of the group, add and update
        // steps.
        Contact contact = networkController.loadContact(chatActivity.contactId);
        if (contact != null) {
            if (chatActivity.isGroupChat(contact)) {
                credentialController.loadCurrentGroupChat(true);
            }

            if (contact.isNew()) {
                // Be sure to add contact
                contact.setProperty(ContactField.AUTOADD_TIME, null);
                networkController.addContact(contact);
            }

            networkController.requestContactUpdate(contact);
        } else {
            // The subtitle falls back from the network display name to the RECIPIENT_NAME intent
            // extra, then to the new_add_contact string.
            String contactName = networkController.getDisplayName(chatActivity.contactId);
            if (contactName == null) {
                final Bundle bundle = chatActivity.getIntent().getExtras();
                contactName = bundle.getString("RECIPIENT_NAME");
            }

            chatActivity.setSubtitle(contactName != null ? contactName : chatActivity.getString(R.string.new_add_contact));
        }

        // A null id, or one of 8 characters or fewer, is rejected: a 6-character id is only logged
        // and reported with the user id, while a 12-character id gets a ConfirmReadRunnable on
        // TaskExecutor.
        if (chatActivity.contactId != null && chatActivity.contactId.length() > 8) {
            TaskExecutor.getInstance().submit(new ConfirmReadRunnable(this));
        } else {
            final String userId = UserUtils.loadUserId();
            Log2.logError(ChatActivity.LOG_TAG, userId + " cannot confirm read to invalid contact: " + chatActivity.contactId);
            ErrorReporter.logError("Invalid contact", userId + " cannot confirm read to invalid contact: " + chatActivity.contactId, ChatActivity.LOG_TAG);
        }

        Log2.debug(ChatActivity.LOG_TAG, "doInBackground() finished!");
        // The contact, null when none was loaded, becomes the argument of onPostExecute.
        return contact;
    }

    @Override
    protected final void onPostExecute(Object contact) {

        final Contact result = (Contact) contact;

        // A task that was cancelled, flagged by cancelRequested, or whose activity is finishing
        // only clears loadTask and leaves the UI untouched.
        if (this.isCancelled() || cancelRequested || chatActivity.isFinishing()) {
            // just reset the state
            chatActivity.loadTask = null;
        } else {
            // With a contact, the attach button, typing indicator and presence are updated;
            // without one, the title becomes chat_title_unknown, the notice is reset with null,
            // and the top banner and bottom panel are hidden.
            if (result != null) {
                chatActivity.updateAttachButton(false);
                chatActivity.setTypingIndicator(result.getContactId(), true);
                chatActivity.showContactPresence(result);
            } else {
                chatActivity.setSubtitle(chatActivity.getString(R.string.chat_title_unknown));
                chatActivity.showNotice(null);
                chatActivity.topBanner.setVisible(false, false);
                chatActivity.setBottomPanelVisible(false);
            }

            // A value the session helper holds for this contact id is put into the input field,
            // with the cursor moved to its end.
            final String message = XmsControl.getInstance().getSessionHelper().getValue(chatActivity.contactId);
            if (message != null) {
                chatActivity.inputField.setText(message);
                chatActivity.inputField.setSelection(message.length());
            }

            // The message list is refreshed only when sending is paused or no contact was loaded.
            if (XmsControl.getInstance().getClient().getCredentialControl().isSendingPaused() || result == null) {
                chatActivity.messageAdapter.onRefresh();
            }

            chatActivity.loadTask = null;

            Log2.debug(ChatActivity.LOG_TAG, "onPostExecute() finished!");
        }
    }
}
