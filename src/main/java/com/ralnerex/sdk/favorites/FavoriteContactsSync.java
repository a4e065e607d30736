/*
 * Keeps the contact store's favorite flags in step with a favorites list held as a shared client
 * setting on a remote service, using a version number kept in the client session. syncFavorites
 * fetches the remote version and ids: a newer remote version is applied to the store and saved,
 * while an older one calls requestUpdate, which schedules a FavoriteUpdateTask to upload the local
 * ids. scheduleSync schedules a FavoriteRetryTask that runs syncFavorites. Each kind of task has
 * its own Timer field, and scheduling one cancels the pending timer of the same kind, so at most
 * one of each is pending.
 */
package com.ralnerex.sdk.favorites;

import android.util.Pair;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.JsonMap;
import com.ralnerex.util.Log2;
import lib.json.core.JsonException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public final class FavoriteContactsSync {

	private volatile boolean updatePending;
	/**
	 * Package-private so the timer tasks can reach the contact store, client settings and client
	 * through it.
	 */
	final ProfileSettings profile;
	private Timer retryTimer;
	protected Timer syncTimer;

	protected FavoriteContactsSync(final ProfileSettings profile) {
		this.profile = profile;
	}

	/**
	 * Synchronizes the local Favorite Contact's Version with UDS.
	 * 
	 * @return Favorite Contacts Version
	 */
	public final synchronized int syncFavorites() {
		// Is -1 when no version has been stored yet.
		final int oldVersion = getVersion();
		int newVersion;
		try {
			final Pair<Integer, Set<String>> fetchResults = fetchFavorites();
			newVersion = fetchResults.first;
			// Example: stored 5 and remote 3 schedules an upload and keeps 5; remote 5 changes
			// nothing; remote 7 applies the remote list and stores 7.
			if (newVersion <= oldVersion) {
				if (newVersion < oldVersion) {
					requestUpdate();
				}
				return oldVersion;
			}
			final Set<String> favorites = fetchResults.second;
			final ContactControl store = this.profile.getContactStore();
			final Set<String> currentFavorites = store.getContactIds();

			// create a superset of both contact lists
			final Set<String> superset = new HashSet<String>();
			// The union makes sure ids only on the remote side and ids only in the store are both
			// visited.
			superset.addAll(favorites);
			superset.addAll(currentFavorites);

			// iterate over all contacts and sync favorites
			for (String ref : superset) {
				// Ids with no contact in the store are skipped.
				final Contact contact = store.getContact(ref);
				final boolean isFavorite = favorites.contains(ref);
				if (contact != null && isFavorite != contact.isDeleted()) {
					store.markAsFavorite2(contact, isFavorite);
				}
			}
		} catch (Exception e) {
			// Any failure, including a NumberFormatException from the version text, returns the
			// old version and stores nothing.
			Log2.error(ProfileSettings.TAG, "Error syncing Favorite contacts with UDS...", e);
			return oldVersion;
		}
		try {
			// The version is stored only after every contact is processed; if storing fails, the
			// contact changes stay and newVersion is still returned.
			setVersion(newVersion);
		} catch (Exception e) {
			Log2.error(ProfileSettings.TAG, "Error syncing Favorite contacts with UDS...", e);
		}
		return newVersion;

	}

	final int getVersion() {
		profile.getSession();

		String version = ClientSession.getValue("FavoriteContacts.VERSION");
		int numberVersion = -1;
		if (version != null) {
			try {
				// A non-numeric stored value leaves the result at -1.
				numberVersion = Integer.parseInt(version);
			} catch (Exception e) {
			}
		}
		return numberVersion;
	}

	/**
	 * Synchronized with syncFavorites so the read and write of the version cannot interleave.
	 */
	final synchronized void incrementVersion() {
		int version = getVersion();
		setVersion(++version);
	}

	private void setVersion(final int verToStore) {
		this.profile.getSession().setString("FavoriteContacts.VERSION", String.valueOf(verToStore));
		ClientSession.commitEdits();
	}

	final Pair<Integer, Set<String>> fetchFavorites() throws IOException {
		JsonMap clientSettings;
		HashSet<String> ret = new HashSet<String>();
		try {
			// The setting holds URL-encoded JSON text, decoded here as UTF-8.
			String fav = profile.getClientSetting("UserContactsFavorites", true);
			final String decoded = URLDecoder.decode(fav, "UTF-8"); // Decoding
			clientSettings = new JsonMap(decoded);
		} catch (JsonException e) {
			e.printStackTrace();
			// Version -1 counts as older than any stored version of 0 or more, so syncFavorites
			// then schedules an upload.
			return Pair.create(-1, ret);
		}

		String ver = clientSettings.getString("version");
		String favsAsString = clientSettings.getString("favorites");

		int favVersion = Integer.parseInt(ver);

		int length = favsAsString.length();
		// The favorites field is read as array text: for ["a", "b"] the brackets are cut off, the
		// rest split on commas, quotes removed and spaces trimmed, giving {a, b}.
		favsAsString = favsAsString.substring(1, length - 1);
		String[] split = favsAsString.split(",");
		Set<String> favs = new HashSet<String>(split.length);
		for (String fav : split) {
			fav = fav.replaceAll("\"", "");
			fav = fav.trim();
			favs.add(fav);
		}
		return Pair.create(favVersion, favs);
	}

	/**
	 * Wrapper to encapsulate the Favorite Retry Timer logic.
	 */
	public final void scheduleSync() {
		scheduleRetry(3000L);
	}

	private synchronized void scheduleRetry(final long timeInMillis) {
		// Each call replaces any pending retry with a fresh Timer.
		cancelTimer(true);
		retryTimer = new Timer();
		FavoriteRetryTask task = new FavoriteRetryTask(this);
		retryTimer.schedule(task, 3000L);
	}

	/**
	 * Wrapper to encapsulate the Favorite Sync Timer Logic.
	 */
	public final void requestUpdate() {
		updatePending = true;
		// Calling again within the delay cancels the pending upload and starts a new 10 second
		// wait.
		scheduleSyncAfterDelay(10000);
	}

	private synchronized void scheduleSyncAfterDelay(final long timeInMillis) {
		cancelTimer(false);
		syncTimer = new Timer();
		FavoriteUpdateTask task = new FavoriteUpdateTask(this);
		syncTimer.schedule(task, 10000L);
	}

	/**
	 * true selects the retry timer, false the sync timer; cancelling drops the pending task and
	 * ends that Timer's thread.
	 */
	synchronized void cancelTimer(boolean isRetryTimer) {
		if (!isRetryTimer) {
			if (syncTimer != null) {
				syncTimer.cancel();
				syncTimer = null;
			}
		} else {
			if (retryTimer != null) {
				retryTimer.cancel();
				retryTimer = null;
			}
		}
	}

}
