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
		// The timer reference is dropped before the sync runs, so its thread ends after this run
		// and a scheduleSync meanwhile starts a new one that is kept.
		sync.cancelTimer(true);
		try {
			sync.syncFavorites();
		} catch (ProtocolException2 e) {
		}
	}

}
