package com.ralnerex.android.commons.beta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives the tap on the beta update notification that UpdateCheckTask posts, and opens its
 * download link.
 */
public class BetaUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")));
		download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(download);
	}

}
