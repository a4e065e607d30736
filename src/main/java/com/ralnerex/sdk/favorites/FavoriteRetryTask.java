package com.ralnerex.sdk.favorites;

import com.ralnerex.sdk.ProtocolException2;

import java.util.TimerTask;

final class FavoriteRetryTask extends TimerTask {

	final FavoriteContactsSync sync;

	FavoriteRetryTask(final FavoriteContactsSync sync) {
		super();
		this.sync = sync;
	}

	@Override
	public final void run() {
		try {
			sync.syncFavorites();
		} catch (ProtocolException2 e) {
		}
		// The timer reference is dropped once the sync has run, so its thread ends and
		// scheduleSync can start a new one.
		sync.cancelTimer(true);
	}

}
