/*
 * Applies the activity's selected profile through its profile helper off the UI thread.
 * onPreExecute shows a non-cancelable progress dialog and copies the form into the profile.
 * doInBackground optionally clears the database and then applies the profile. onPostExecute
 * removes the dialog and reveals the restart notice.
 */
package com.ralnerex.android.db_browser;

import android.os.AsyncTask;
import android.view.View;

final class ApplyProfileTask extends AsyncTask<Void, Void, Void> {
	private ProgressDialogFragment progressDialog;
	final DatabaseProfilesActivity activity;
	/**
	 * Captured from the checkbox on the UI thread so the background step never reads a view.
	 */
	private boolean clearFirst;

	ApplyProfileTask(final DatabaseProfilesActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		if (clearFirst) {
			activity.profileHelper.clear();
		}
		activity.profileHelper.apply(activity.selectedProfile);
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		activity.getSupportFragmentManager().beginTransaction()
				.remove(progressDialog).commit();
		activity.restartTextView.setVisibility(View.VISIBLE);
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = ProgressDialogFragment
				.newInstance("Applying data profile...");
		progressDialog.show(activity.getSupportFragmentManager(), "PROGRESS");
		// Each field must hold a decimal integer, for example "12" becomes 12. Integer.valueOf
		// throws NumberFormatException on empty or non-numeric text, and that would end this
		// method before the background step runs.
		activity.selectedProfile.setContacts(Integer.valueOf(activity.contactsEditText
				.getText().toString()));
		activity.selectedProfile.setSingleChats(Integer.valueOf(activity.singleChatsEditText
				.getText().toString()));
		activity.selectedProfile.setGroupChats(Integer.valueOf(activity.groupChatsEditText
				.getText().toString()));
		activity.selectedProfile
				.setGroupChatParticipants(Integer.valueOf(activity.groupChatParticipantsEditText
						.getText().toString()));
		activity.selectedProfile
				.setMessagesPerChat(Integer.valueOf(activity.messagesPerChatEditText.getText()
						.toString()));
		activity.selectedProfile.setImageMessagesPerChat(Integer.valueOf(activity.imageMessagesEditText
				.getText().toString()));
		activity.selectedProfile
				.setVideoMessagesPerChat(Integer.valueOf(activity.videoMessagesEditText.getText()
						.toString()));
		activity.selectedProfile
				.setLocationMessagesPerChat(Integer.valueOf(activity.locationMessagesEditText.getText()
						.toString()));
		clearFirst = activity.clearCheckBox.isChecked();
	}
}
