/*
 * Keeps the state behind the app's single combined notification. Per-type counters, the last
 * contact and recent group event ids are fields that the chat and contact listeners update before
 * calling showNotification. showNotification posts id 1 with vibration and lights taken from the
 * shared preferences. createChatIntent and buildSummaryText read the same counters to choose where
 * a tap leads and what a mixed summary says. clearNotifications resets the counters and cancels id
 * 1, while push account errors use id 2 and their own clear method.
 */
package com.ralnerex.android.xms.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.PushGoogleAddAccountActivity;
import com.ralnerex.android.xms.ui.PushGoogleWrongPasswordActivity;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.Stack;

public class NotificationControl {
    final static String TAG = NotificationControl.class.getSimpleName();
    /**
     * Chooses the vibration rule in applyVibrationAndLights; ERROR is used only for push error
     * notifications.
     */
    enum EventType {
        CHAT,
        CONTACT,
        ERROR,
    }

    /**
     * Holds group event ids; ChatEventListener caps it at 10 by removing from the front.
     */
    final Stack<String> recentEvents = new Stack<String>(); // may contain duplicates
    
    /**
     * Counters since the last clearNotifications; each non-zero one counts as an event type in
     * hasMultipleEventTypes.
     */
    int chatCount;
    int contactCount;
    int newGroupCount;
    int groupMessageCount;
    /**
     * Contact whose chat a tap opens even with several events pending; a listener sets it only for
     * a lone event and clears it when another contact or a group arrives.
     */
    String lastContactId;
    /**
     * 1 vibrates for chats only, 2 for every event type, any other value never.
     */
    private int vibrationMode = 1;
    /**
     * Hex RGB text from the lightoptions preference; null or empty turns lights off.
     */
    private String lightColor;

    /**
     * Android vibration pattern: no delay, then 300 ms of vibration.
     */
    private static final long[] VIBRATE_PATTERN = new long[] { 0, 300};

	final NotificationManager notificationManager;
    /**
     * Set by createChatIntent to the contact the last built intent opens, or null when it opens
     * none.
     */
    private String pendingContactId = null;

	private final com.ralnerex.sdk.control.ContactEventListener contactListener = new ContactEventListener(this);
	private final com.ralnerex.sdk.control.ChatEventListener chatListener = new ChatEventListener(this);
    private final AudioManager audioManager;
    Context context;

    public NotificationControl(final Context context) {
    	this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Preferences are read once here; later changes take effect only after another
        // loadPreferences call.
        loadPreferences();
    }

	public final com.ralnerex.sdk.control.ChatEventListener getChatListener() {
		return chatListener;
	}
	
	public final com.ralnerex.sdk.control.ContactEventListener getContactListener() {
		return contactListener;
	}

    public final synchronized void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A non-numeric value falls back to mode 1.
            vibrationMode = Integer.parseInt(prefs.getString("vibration", "1"));
        } catch (NumberFormatException e) {
            vibrationMode = 1;
        }
        lightColor = prefs.getString("lightoptions", "0000FF");
    }

    /**
     * Returns true if multiple events of different types has happened
     */
    final boolean hasMultipleEventTypes() {
        // For example chatCount 2 alone counts one type and gives false; chatCount 1 with
        // contactCount 1 gives true.
        int eventTypes = 0;
        if (chatCount != 0) {
        	eventTypes++;
        }
        if (newGroupCount != 0) {
        	eventTypes++;
        }
        if (contactCount != 0) {
        	eventTypes++;
        }
        if (groupMessageCount != 0) {
        	eventTypes++;
        }
        return eventTypes > 1;
    }

	/**
	 * Parts follow the order chats, new groups, group messages, contacts, joined by ", " and ended
	 * with a period; e.g. chatCount 2 and contactCount 1 give "2 <new chats>, 1 <new contacts>.".
	 */
	final String buildSummaryText() {
		StringBuilder sb = new StringBuilder();
		if (chatCount != 0) {
			sb.append(chatCount).append(" ").append(context.getString(R.string.notification_newchats));
		}
		if (newGroupCount != 0) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(context.getString(R.string.notification_newgroupchatsformat, ""+newGroupCount));
		}
		if (groupMessageCount != 0) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(context.getString(R.string.notification_newgroupmessagesformat, "" + groupMessageCount));
		}
		if (contactCount != 0) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(contactCount).append(" ").append(context.getString(R.string.notification_newcontacts));
		}
		sb.append(".");
		return sb.toString();
	}

	/**
	 * Called after the caller raised its counter; contactId must be non-null because equals is
	 * called on it.
	 */
	final Intent createChatIntent(final String contactId) {
		Intent chatIntent = new Intent(context, HomeActivity.class);
		chatIntent.putExtra("com.ralnerex.android.xms.intent.action.NOTIFICATION_CLICK", true);
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		pendingContactId = null;
		// The total includes the event being notified, so 1 means it is the only pending one.
		int totalEventCount = chatCount + contactCount + newGroupCount + groupMessageCount;
		if (contactId.equals(lastContactId) || totalEventCount == 1) {
			chatIntent.setAction("com.ralnerex.android.xms.intent.action.OPENCHAT");
			chatIntent.putExtra("CONTACT_ID", contactId);
			pendingContactId = contactId;
		} else if (!((chatCount > 0 && contactCount > 0) || (contactCount > 0 && newGroupCount > 0) || (chatCount > 0 && groupMessageCount > 0) || (contactCount > 0 && groupMessageCount > 0) || (newGroupCount > 0 && groupMessageCount > 0))) {
			// mixed event types leave the intent without an action
			if ((chatCount > 0 && newGroupCount > 0 && !contactId.equals(lastContactId)) || (chatCount > 0 && groupMessageCount > 0 && !contactId.equals(lastContactId)) || chatCount > 1 && !contactId.equals(lastContactId) || newGroupCount > 1 || groupMessageCount > 1) {
				// Reached only when no listed pair of types is pending; chats plus new groups are
				// not in that list and lead to the chat list. For example two chats from different
				// contacts give OPENCHATLIST, two contacts alone give CONTACTLIST, and one chat
				// plus one contact for an id other than lastContactId gives no action.
				chatIntent.setAction("com.ralnerex.android.xms.intent.action.OPENCHATLIST");
			} else if (contactCount > 1) {
				chatIntent.setAction("com.ralnerex.android.xms.intent.action.CONTACTLIST");
			}
		}
		return chatIntent;
	}

    public final void showAccountMissingNotification() {
        showActivityNotification(PushGoogleAddAccountActivity.class,
                context.getString(R.string.push_google_account_message));
    }

    public final void showAuthenticationFailedNotification() {
        showActivityNotification(PushGoogleWrongPasswordActivity.class,
                context.getString(R.string.push_google_login_failed));
    }

    private void showActivityNotification(Class<? extends FragmentActivity> activityClass,
            String titleAndTicker) {
        Intent clickIntent = new Intent(context, activityClass);
        clickIntent.putExtra("com.ralnerex.android.xms.intent.action.NOTIFICATION_CLICK", true);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context).setSmallIcon(R.drawable.statusbar_icon)
                .setContentTitle(titleAndTicker).setWhen(System.currentTimeMillis())
                .setContentIntent(clickPendingIntent).setTicker(titleAndTicker)
                .setAutoCancel(true);
        // Uses the ERROR type, so it vibrates only under vibration mode 2.
        applyVibrationAndLights(notificationBuilder, EventType.ERROR);
        // Id 2 keeps these apart from the chat notification; clearPushErrorNotifications cancels
        // just this id.
        notificationManager.notify(2, notificationBuilder.getNotification());
    }

    public final void clearPushErrorNotifications() {
        notificationManager.cancel(2);
    }

    /**
     * Synchronized like loadPreferences, so vibration mode and light color are not read while they
     * are being reloaded.
     */
    @SuppressWarnings("deprecation")
    final synchronized void showNotification(final boolean show, final CharSequence title, 
    		final CharSequence msg, final CharSequence ticker, final PendingIntent pi,
    		EventType eventType) {
        try {
            if (show) {
                // The ticker is cut to 60 characters before smileys are expanded.
                final String shortTicker = StringUtils.abbreviate(ticker.toString(), 60, 0);
                SmileyManager smileyManager = SmileyManager.getInstance(context);
                CharSequence expandedTitle = smileyManager.expandSmileys(title);
                CharSequence expandedTicker = smileyManager.expandSmileys(shortTicker);
                CharSequence expandedMsg = smileyManager.expandSmileys(msg);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.statusbar_icon_color)
                      .setWhen(System.currentTimeMillis()).setContentTitle(expandedTitle).setContentText(expandedMsg)
                      .setContentIntent(pi).setAutoCancel(true).setTicker(expandedTicker);
                applyVibrationAndLights(notificationBuilder, eventType);

                // Reusing id 1 replaces the previous combined notification, which is why the
                // listeners pass counts and summaries rather than one message each.
                notificationManager.notify(1, notificationBuilder.getNotification());
                Log2.debug(TAG, "dispatchNotification(): title == " + expandedTitle + ", msg == " + expandedMsg);
            } else {
                // With show false the other arguments are not read, so clearNotifications can pass
                // nulls.
                notificationManager.cancel(1);
            }
        } catch (Exception e) {
        	// Failures are logged and reported through FlurryLogger instead of reaching the
        	// listener.
        	Log2.error(TAG, "Error displaying a notification", e);
        	FlurryLogger flurry = FlurryLogger.getInstance();
        	flurry.startSession(context);
        	flurry.logError("Error displaying a notification", String.valueOf(e.getClass()) + " " + e.getMessage(), TAG);
        	flurry.endSession(context);
        }
    }

    private void applyVibrationAndLights(NotificationCompat.Builder notificationBuilder,
            EventType eventType) {
        // no custom vibration in silent mode; otherwise vibrate for all events (2)
        // or for chats only (1)
        boolean customVibration = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT &&
                ((vibrationMode == 2 || (vibrationMode == 1 && eventType == EventType.CHAT)));
        if (customVibration) {
            notificationBuilder.setVibrate(VIBRATE_PATTERN);
        }

        // For example the default "0000FF" parses to 0xFF, and unparsable text keeps 0xFF too; the
        // light is on for 1000 ms and off for 200 ms.
        if (lightColor != null && lightColor.length() > 0) {
            int lroptionColor = 0xFF;
            try {
                lroptionColor = Integer.parseInt(lightColor, 16);
            } catch (NumberFormatException e) {
                // ignored, use default
            }
            notificationBuilder.setLights(lroptionColor, 1000, 200);
        }
    }

    /**
     * Resets the pending notification counters and cancels the chat notification.
     */
	public final void clearNotifications() {
		Log2.debug(TAG, "markNotificationsAsRead() called");
		// Counters are reset before cancelling, so the next event starts again from a count of 1.
		clearPendingNotifications();
		if (context != null) {
			showNotification(false, context.getString(R.string.app_name), null, null, null, null);
		}
	}

	private void clearPendingNotifications() {
		Log2.debug(TAG, "clearPendingNotifications() called!");
		chatCount = 0;
        contactCount = 0;
        newGroupCount = 0;
        groupMessageCount = 0;
	}

	/**
	 * Returns the contact chosen by the most recent createChatIntent call, or null.
	 */
	public final String getPendingContactId() {
		return pendingContactId;
	}
}
