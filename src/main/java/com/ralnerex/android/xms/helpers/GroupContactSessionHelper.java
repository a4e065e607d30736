/*
 * Checks whether selected contacts have a presence capability before a group session, refreshing
 * stale contacts and waiting for their updates. startCapabilitiesCheck puts each contact lacking
 * the capability into pending, with a refresh requested, or into updated when its data is under 30
 * seconds old, then sets IN_PROGRESS or goes straight to DONE. CONTACT_UPDATE events remove
 * contacts from pending; when pending empties, or onCapabilitiesTimeout runs, the state becomes
 * DONE. The subclass learns of every state set through onStateChanged and reads the contacts known
 * to lack the capability from getUpdatedContacts.
 */
package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.ContactEvent.Type;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.util.Log2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles contact updates from backend.
 * When done waiting for all pending contacts it calls onStateChanged with CAPABILITIES_CHECK_DONE.
 */
public abstract class GroupContactSessionHelper implements ContactEventListener {
	
	private final Context context;
	/**
	 * Returned as is by getUpdatedContacts, not copied.
	 */
	private final Set<String> updatedContacts;
	/**
	 * A synchronized set; compound check-then-update steps still lock on it explicitly.
	 */
	private final Set<String> pendingContacts;
	private Set<String> selectedContacts;
	
	private CountDownTimer capabilityTimer;

	private GroupContactSessionHelper.State state;
	private static final String TAG = GroupContactSessionHelper.class.getSimpleName();
	
	public GroupContactSessionHelper(Context context) {
		this.context = context;
		this.state = GroupContactSessionHelper.State.IDLE;
		this.pendingContacts = Collections.synchronizedSet(new HashSet<String>());
		this.updatedContacts = new HashSet<String>();
	}
	
	/**
	 * IN_PROGRESS posts a 15-second toast and starts a new ContactSyncTimer of 15000 ms with 5000
	 * ms ticks; DONE cancels any timer. onStateChanged runs on every call, including a repeated
	 * DONE.
	 */
	private synchronized void setState(GroupContactSessionHelper.State state) {
		this.state = state;
		
		if (GroupContactSessionHelper.State.CAPABILITIES_CHECK_IN_PROGRESS.equals(state)) {
			// show toast for indicating it is checking for capabilities
			AndroidUtils.postToast(context, R.string.group_message_capabilities_check_progress, 15000, false);
			
			capabilityTimer = new ContactSyncTimer(this, 15000L, 5000L);
			capabilityTimer.start();
		} else if (capabilityTimer != null && GroupContactSessionHelper.State.CAPABILITIES_CHECK_DONE.equals(state)) {
			capabilityTimer.cancel();
		}
		
		onStateChanged(state);
	}
	
	protected abstract void onStateChanged(GroupContactSessionHelper.State state);
	
	@Override
	public final void onEvent(ContactEvent ev) {
		// Ignored while nothing is pending, so updates arriving after DONE leave the sets
		// unchanged.
		if (!pendingContacts.isEmpty() 
				&& ev.getType() == ContactEvent.Type.CONTACT_UPDATE && ev.getData() instanceof Contact) {
			Contact contact = (Contact) ev.getData();
			synchronized (pendingContacts) {
				// A contact that gains the capability leaves updated; one still lacking it is
				// added only if it was pending, so updates for unrelated contacts are not added.
				boolean removed = pendingContacts.remove(contact.getContactId());
				if (hasGroupCapability(contact)) {
					updatedContacts.remove(contact.getContactId());
				} else {
					if (removed) {
						updatedContacts.add(contact.getContactId());
					}
				}
			}
			
			checkCapabilitiesDone();
		}
	}
	
	public final Set<String> getUpdatedContacts() {
		return updatedContacts;
	}

	/**
	 * @return null until a capabilities check was started
	 */
	public final Set<String> getSelectedContacts() {
		return selectedContacts;
	}

	/**
	 * Resets both sets and stores the selection before classifying each id; contacts that already
	 * have the capability go into neither set.
	 */
	public void startCapabilitiesCheck(final Set<String> selectedContacts) {
		this.selectedContacts = selectedContacts;
		updatedContacts.clear();

		pendingContacts.clear();
		ContactControl cc = XmsControl.getInstance().getClient().getNetworkController();
		for (final String contactId : selectedContacts) {
			Contact reference = cc.getContact(contactId);
			if (!hasGroupCapability(reference)) {
				Long lastUpdate = (Long) reference.getProperty(PresenceField.LAST_UPDATED);
				// 60 * 1000 / 2 is 30000 ms: last updated 10 s ago counts as fresh and goes to
				// updated, while 40 s ago or no timestamp triggers a refresh and goes to pending.
				boolean cache = lastUpdate != null ? (System.currentTimeMillis() - lastUpdate) < (60 * 1000 / 2) : false;
				if (!cache) {
					boolean delayed = cc.refreshContact(contactId);
					Log2.debug(TAG, " " + reference + " is NOT updated..requested: " + delayed);
					pendingContacts.add(contactId);
				} else {
					Log2.debug(TAG, " " + reference + " is updated");
					updatedContacts.add(contactId);
				}
			}
		}
		
		// If nothing is pending, DONE is set at once and no timer is started.
		synchronized (pendingContacts) {
			if (pendingContacts.isEmpty()) {
				setState(GroupContactSessionHelper.State.CAPABILITIES_CHECK_DONE);
			} else {
				setState(GroupContactSessionHelper.State.CAPABILITIES_CHECK_IN_PROGRESS);
			}
		}
	}
	
	/**
	 * Contacts still pending are rechecked against the current cache; those still lacking the
	 * capability join updated, then pending is cleared and DONE is set.
	 */
	protected final void onCapabilitiesTimeout() {
		Log2.debug(TAG, "onCapabilitiesCheckTimeout!");
		ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
		synchronized (pendingContacts) {
			for (final String contactId : pendingContacts) {
				Contact contact = contactControl.getContact(contactId);
				if (!hasGroupCapability(contact)) {
					updatedContacts.add(contactId);
				}
			}
			
			pendingContacts.clear();
			setState(GroupContactSessionHelper.State.CAPABILITIES_CHECK_DONE);
		}
	}

	protected final void checkCapabilitiesDone() {
		synchronized (pendingContacts) {
			if (pendingContacts.isEmpty()) {
				setState(GroupContactSessionHelper.State.CAPABILITIES_CHECK_DONE);
			}
		}
	}

	/**
	 * Every capability test in this class goes through this single check.
	 */
	private static boolean hasGroupCapability(Contact contact) {
		return PresenceUtil.hasCapability(contact, 32L);
	}

	public enum State {
		IDLE, // initial state
		CAPABILITIES_CHECK_IN_PROGRESS,
		CAPABILITIES_CHECK_DONE;
	}
}
