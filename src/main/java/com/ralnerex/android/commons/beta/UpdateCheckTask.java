/*
 * Runs the manifest comparison off the main thread. Afterwards, on the main thread, it records the
 * check time and posts a beta notification if a newer build was found.
 */
package com.ralnerex.android.commons.beta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.ralnerex.android.sync.Clock;

final class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

	final BetaUpdateChecker owner;
	
	UpdateCheckTask(final BetaUpdateChecker owner) {
		this.owner = owner;
	}
	
	@Override
	protected final Boolean doInBackground(final Void... params) {
		return owner.isNewerVersionAvailable();
	}
	
	@Override
	protected final void onPostExecute(final Boolean result) {
		// Stamped whether or not an update was found, so isCheckDue waits a full day from the end
		// of this check.
		BetaUpdateChecker.lastCheckTime = Clock.currentTime();

		if (result) {
			NotificationManager nm = (NotificationManager) owner.context.getSystemService(Context.NOTIFICATION_SERVICE);
			final ApplicationInfo applicationInfo = owner.context.getApplicationInfo();
			final String appLabel = (String) owner.context.getPackageManager().getApplicationLabel(applicationInfo);

			// Tapping the notification broadcasts an action named after the app package, carrying
			// the download URL as the "url" extra.
			final Intent intent = new Intent(owner.context.getApplicationInfo().packageName + ".BETA_UPDATE_NOTIFICATION");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("url", owner.downloadUrl);

			final PendingIntent pendingIntent = PendingIntent.getBroadcast(owner.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			final String msg = owner.description;
			final Notification notification = new NotificationCompat.Builder(owner.context)
					.setContentTitle(appLabel + " Beta")
					.setContentText(msg)
					.setTicker(msg)
					.setSmallIcon(owner.iconResId)
					.setContentIntent(pendingIntent)
					.getNotification();

			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			// A fixed id, so a later notification replaces the earlier one instead of stacking;
			// auto-cancel removes it once tapped.
			nm.notify(Integer.MAX_VALUE, notification);
		}

	}

}
