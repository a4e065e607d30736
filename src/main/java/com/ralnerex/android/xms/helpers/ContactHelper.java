/*
 * Holds per-contact UI state in memory and reacts to contact events passed to stateChanged. The
 * state is draft chat text, accept/reject flags and one invitee kept for SMS fallback. A Facebook
 * discovery event opens a summary dialog on the current activity. A deleted contact has its media
 * and chats removed on a background thread. A new visible suggested contact re-shows the
 * suggestions bar, and a successful lookup shows a toast with the display name.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralnerex.android.xms.Control;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.ActivityHelper;
import com.ralnerex.android.xms.ui.InvitationActivity;
import com.ralnerex.ping.control.InvitationControl;
import com.ralnerex.ping.control.PingContactControl;
import com.ralnerex.ping.events.ContactDiscoveryEvent;
import com.ralnerex.ping.model.PingContact;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;

import java.util.Hashtable;

public class ContactHelper implements ContactEventListener {

	/**
	 * Draft chat text keyed by contact id. Hashtable rejects null keys and values, so a null
	 * contactId throws NullPointerException.
	 */
	final private Hashtable<String, String> chatInputTextByContactMapping = new Hashtable<String, String>();
	/**
	 * Created lazily by the first addAcceptRejectState call. Until then, lookups return null and
	 * removals do nothing.
	 */
	private Hashtable<String, Boolean> acceptRejectContactsMapping;
	/**
	 * Placeholder in string resources, replaced with a friend count or a display name.
	 */
	public final static String STRING_REPLACE_FLAG = "%@";
	private InvitationControl.ContactInvitee contactInviteeForSMSFallback;
	
	public void addAcceptRejectState(String key, Boolean val)
	{
		if (acceptRejectContactsMapping == null)
			acceptRejectContactsMapping = new Hashtable<String, Boolean>();
		acceptRejectContactsMapping.put(key, val);
	}
	
	public void removeAcceptRejectState(String key)
	{
		if (acceptRejectContactsMapping != null)
			acceptRejectContactsMapping.remove(key);
	}
	
	public Boolean getAcceptRejectState(String key)
	{
		// A null result means either that the map does not exist yet or that the key has no entry;
		// callers cannot tell these apart.
		return acceptRejectContactsMapping != null?acceptRejectContactsMapping.get(key):null;
	}
	
	int getChatInputTextMappingSize() {
		return chatInputTextByContactMapping.size();
	}
	
	public String getChatInputTextByContactId(String contactId) {
		return chatInputTextByContactMapping != null ? chatInputTextByContactMapping.get(contactId) : null;
	}

	public void setChatInputTextByContactId(String contactId, String s) {
        // Null text clears the draft instead of being stored, because Hashtable would throw on a
        // null value. For example, ("42", null) removes the entry for "42".
        if (s == null) {
            chatInputTextByContactMapping.remove(contactId);
        } else {
            chatInputTextByContactMapping.put(contactId, s);
        }
	}

	public void resetSuggestedContactsBadgeCounter() {
        // Sets the dismissed flag; the CONTACT_NEW_SUGGESTED branch in stateChanged sets it back
        // to false.
        Control.getInstance().getPersistentVars().setSuggestionsBarDismissed(true);
	}
	
	public void stateChanged(ContactEvent contactEvent) {
		// Discovery events are matched by class first, so they never reach the type checks below,
		// whatever their type.
		if (contactEvent instanceof ContactDiscoveryEvent) {
			ContactDiscoveryEvent event = (ContactDiscoveryEvent) contactEvent;

			if (ContactDiscoveryEvent.SourceNetwork.FACEBOOK.equals(event.getSourceNetwork())) {
				Activity act = Control.getInstance().getCurrentActivity();
				// No dialog is shown if there is no current activity, or if the invitation screen
				// is already in front.
				if (act != null && !(act instanceof InvitationActivity)) {
					// facebook contact discovery has finished
					// tell the user how many friends were added
					showFacebookConnectInfoDialog(event, act);
				}
			}
		} else if (contactEvent.getType() == ContactEvent.Type.CONTACT_DELETE) {
			// Assumes the event data is a Contact; any other type throws ClassCastException.
			Contact deletedContact = (Contact) contactEvent.getData();
			if (deletedContact != null) {
				final String delId = deletedContact.getId();
				deleteChatByContactId(delId);
			}
		} else if (contactEvent.getType() == ContactEvent.Type.CONTACT_NEW_SUGGESTED) {
			Contact contact = ((Contact) contactEvent.getData());
			if (contact instanceof PingContact && ((PingContact) contact).isVisible()) {
                Control.getInstance().getPersistentVars().setSuggestionsBarDismissed(false);
			}
		} else if (contactEvent.getType() == ContactEvent.Type.CONTACT_LOOKUP_OK) {
			// The data may be a PingContact or a String, and each goes to the matching
			// getDisplayName overload.
			if ((contactEvent.getData() instanceof PingContact) 
					|| (contactEvent.getData() instanceof String)) {
				PingContactControl p = (PingContactControl) Control.getInstance().getClient().getContactControl();
                String displayName;
                if (contactEvent.getData() instanceof PingContact) {
                    displayName = p.getDisplayName((PingContact) contactEvent.getData());
                } else {
                    displayName = p.getDisplayName((String) contactEvent.getData());
                }
				// Without a display name, no toast is shown.
				if (displayName != null) {
					String message = Control.getInstance().getContext().getString(R.string.notification_new_contact_added).replace(STRING_REPLACE_FLAG, displayName);
                    Control.getInstance().showToastMessage(message);
				}
			}
		}
	}
	
	public void deleteChatByContactId(final String id) {
		if (id != null) {
			// Runs off the calling thread and is not joined, so this method returns before the
			// deletion finishes. Photos and thumbnails are removed before the chats.
			Thread t = new Thread() {
				public void run() {
										
					Control.getInstance().getXMSMediaManager().deletePhotosAndThumbnailImages(id);
					
					Control.getInstance().getClient().getChatControl().removeAll(id);
				}
			};
			
			t.start();
		}
	}

	public InvitationControl.ContactInvitee getContactInviteeForSMSFallback() {
		return contactInviteeForSMSFallback;
	}

	public void setContactInviteeForSMSFallback(InvitationControl.ContactInvitee contactInviteeForSMSFallback) {
		this.contactInviteeForSMSFallback = contactInviteeForSMSFallback;
	}

	public void showFacebookConnectInfoDialog(final ContactDiscoveryEvent event, final Activity activity) {

		// stateChanged may be called on any thread, so the dialog is built and shown on the UI
		// thread.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				int addedUsers = 0;
				try {
					// A non-numeric or null value throws, and the catch leaves the count at 0,
					// which selects the "no friends" message. A value of "3" selects the other
					// message with %@ replaced by 3.
					addedUsers = Integer.parseInt(event.getAddedToUser());
				} catch (Exception e) {
				}

				String message;
				if (addedUsers > 0) {
					message = activity.getString(R.string.notification_facebook_added_x_friends);
					message = message.replace(STRING_REPLACE_FLAG, String.valueOf(addedUsers));
				} else {
					message = activity.getString(R.string.notification_facebook_added_no_friends);
				}
				Dialog fbInforDialog = new AlertDialog.Builder(activity).setTitle(R.string.facebook_account).setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.invite_friends, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Opens the invitation screen set to Facebook invitations.
						ActivityHelper.goToInvitation(activity, false, InvitationControl.InvitationType.FACEBOOK);
						dialog.cancel();
					}
				})
				.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
				// Showing a dialog on an activity that is finishing can fail, so it is skipped in
				// that case.
				if (!activity.isFinishing())
					fbInforDialog.show();
			}
		});
	}


}
