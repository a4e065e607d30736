/*
 * Turns contact SDK events into notifications. An auto-added contact joins the shared counters on
 * NotificationControl and is posted through its combined notification. Completed second-degree
 * suggestions post their own notification under a separate id. Only the auto-added path touches
 * the counters and lastContactId, which the chat listener also reads and writes.
 */
package com.ralnerex.android.xms.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

final class ContactEventListener implements com.ralnerex.sdk.control.ContactEventListener {
    final NotificationControl control;

    ContactEventListener(NotificationControl control) {
        this.control = control;
    }

	@Override
	public final void onEvent(final ContactEvent contactEvent) {
		if (ContactEvent.Type.CONTACT_AUTOADDED.equals(contactEvent.getType())) {
			final Contact data = (Contact) contactEvent.getData();
			// Unreachable or anonymous contacts are skipped before contactCount is raised, so they
			// never appear in the summary.
			if (data != null && data.isReachable() && !data.isAnonymous()) {
				control.contactCount++;
				ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
				final String userName = contactControl.resolveDisplayName(data);
				final String newContactTitle = control.context.getString(R.string.new_contact);
				final StringBuilder msg = new StringBuilder(control.context.getString(R.string.added_you_as_contact)).append(" ").append(userName);
				// The ticker puts the new-contact title before the message, while the body text is
				// the message alone.
				final String ticker = newContactTitle + " " + msg.toString();
				// Built after contactCount was raised, so a lone pending event yields an open-chat
				// intent for this contact.
				final Intent chatIntent = control.createChatIntent(data.getContactId());
				String title = newContactTitle;
				String message = msg.toString();
				// For example one chat plus this contact gives the app name as title and the
				// summary; a second contact alone gives "2 " plus the new-contacts string and "!".
				if (control.hasMultipleEventTypes()) {
					title = control.context.getString(R.string.app_name);
					message =  control.buildSummaryText();
				} else if (control.contactCount > 1) {
					message = "" + control.contactCount + " " + control.context.getString(R.string.notification_newcontacts) + "!";
				} else {
					// Recorded only for a lone contact event, so a later intent for the same id
					// still opens its chat.
					control.lastContactId = data.getContactId();
				}
				final PendingIntent pi = PendingIntent.getActivity(control.context,
						0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				control.showNotification(true, title, message, ticker, pi, NotificationControl.EventType.CONTACT);
			}
		} else if (ContactEvent.Type.SECOND_DEGREE_SUGGESTIONS_COMPLETED.equals(contactEvent.getType())){
			Intent chatIntent = new Intent(control.context, HomeActivity.class)
					.setAction("com.ralnerex.android.xms.intent.action.ACTION_OPEN_SUGGESTIONS")
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(control.context, 0, chatIntent, 0);
			Resources res = control.context.getResources();
			String title = res.getString(R.string.new_suggestions_title);
			String msg = res.getString(R.string.new_suggestions_available);

			Notification notification = new NotificationCompat.Builder(control.context)
				.setSmallIcon(R.drawable.statusbar_icon_color)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setTicker(StringUtils.abbreviate(title, 60, 0))
				.getNotification();
			// Id 3 keeps this apart from the combined notification (id 1) and push errors (id 2);
			// it uses no counters, vibration or light settings.
			control.notificationManager.notify(3, notification);
			Log2.debug(NotificationControl.TAG, "dispatchNotification(): title == " + title + ", msg == " + msg);
		}
	}
}
