/*
 * Sends analytics events, errors and session starts and ends to the Flurry agent through one
 * shared instance. Events are named either by EventType descriptions or by free strings, and the
 * typed overloads only translate to the string ones. Each send checks the eventsEnabled flag set
 * by setEnabled. That flag starts false, so nothing reaches the agent until setEnabled(true) is
 * called. Exceptions from the agent are swallowed. Event and error calls also write a debug line
 * whether or not they were sent.
 */
package com.ralnerex.android.xms;

import android.content.Context;

import com.ralnerex.util.EventLogger;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.flurry.android.FlurryAgent;

/**
 * Flurry Android integration class
 */
public class FlurryLogger implements EventLogger {

	/**
	 * Each constant carries the text that is sent to Flurry as the event name; renaming a text
	 * starts a new event series there, while renaming the constant does not.
	 */
	public static enum EventType {
		ACT_HOME("Home activity started"),
		ACT_CHAT_LIST("Chat list activity started"),
		ACT_WELCOMEBACK("WelcomeBack activity started"),
		ACT_CHAT("Chat activity started"),
		ACT_ADD_CONTACTS("Add contacts activity started"),
		ACT_CONTACT_LIST("Contacts list activity started"),
		ACT_SETTINGS("Settings activity started"),
		ACT_INVITATION("Invitation activity started"),
		ACT_DISPLAY_PICTURE("Display picture activity started"),
		ACT_VIDEO_PREVIEW("Video preview activity started"),
		ACT_COMPOSE("Compose activity started"),
		ACT_PHOTO_PREVIEW("Photo preview activity started"),
		ACT_CONTACT_SELECTION_LIST("Contact selection list activity started"),
		ACT_GROUP_OPTIONS("Group options activity started"),
		WELCOME_SHOWN("Quick Setup - Welcome Shown"),
		WELCOME_PAGE_SWIPED("Quick Setup - Page Swiped"),
		ADD_CONTACT("Add contact"),
		RESEND_MESSAGE("Message resent"),
		INVITE_SCREEN_DISMISSED_WITHOUT_INVITATIONS("Invite screen dismissed without invitations"),
		INVITATION_PROMO("Remind users to invite"),
		PHOTO_MESSAGE_SEND_PRESSED("Photo message send pressed"),
		VIDEO_MESSAGE_SEND_PRESSED("Video message send pressed"),
		VIDEO_WATCHED("Video watched"),
		GROUP_CONVERSATION_CREATED("Group conversation created"),
		CONTACTS_SELECTED("Contacts selected"),
		TOPIC_CHANGED("Topic change"),
		MUTE_GROUP_CONVERSATION("Mute Group Conversation"),
		GROUP_CONVERSATION_LEFT("Leaving a group conversation"),
		START_CONVERSATION_FROM_COMPOSE("Conversation started from Compose"),
		ANONYMOUS_CONTACT_REINVITATION("Anonymous Contact Reinvitation"),
		CONTACT_LIST_FILTER_SELECTED("Contact list filter selected"),
		NEARBY_DISCOVERY_FILTER_SELECTED("Nearby discovery filter selected"),
		NEARBY_CONVERSATION_STARTED("Nearby conversation started"),
		NUMBER_OF_INVITED_CONTACTS("Number of contacts invited"),
		FATAL_ERROR_FROM_BACKEND("Fatal error received from the backend"),
		UNHANDLED_PUSH_MESSAGE("Unhandled push message"),
		USER_PIN_IS_NULL("User PIN is null!"),
		NUMBER_OF_NEARBY_CONTACTS("Number of nearby contacts"),
		LOCATION_IN_FULL_SCREEN("Location in full screen"),
		LOCATION_SENT("Location sent"),
		STAMP_SENT("Stamp sent"),
		PROFILE_PICTURE_CHANGE("Change Profile Picture"),
		PUSH_HEARTBEAT_TIMEOUT("Push Heartbeat timeout"),
		PUSH_HEARTBEAT_SETUP("Push Heartbeat setup"),
		PUSH_HEARTBEAT_ENABLED_POLLING("Push Heartbeat enabled polling"),
		PUSH_HEARTBEAT_CALL_FAILURE("Push Heartbeat call failure"),
		PUSH_AVAILABILITY_RESTORED("Push availability restored"),
		PUSH_REGISTRATION_KO_PUSH_SETTINGS("Push registration KO on push settings"),
		REGISTRATION_FIRST_TIME_OPEN("Registration - First Time Open"),
		REGISTRATION_START_REGISTRATION("Registration - Start Registration"),
		REGISTRATION_ENTER_NAME("Registration - Enter Name"),
		REGISTRATION_ENTER_PHONE_NUMBER("Registration - Enter Phone Number"),
		REGISTRATION_VERIFICATION_STARTED("Registration - Verification Started"),
		REGISTRATION_VERIFICATION_COMPLETED("Registration - Verification Completed"),
		REGISTRATION_COMPLETED("Registration - Registration Completed"),
		SMS_INVITES_SHOWN("SMS Invites - Shown"),
		SMS_INVITES_SENT("SMS Invites - Sent"),
		SMS_INVITES_DISMISSED("SMS Invites - Dismissed"),
		WEB_XMS_LOGIN_CODE_RETRIEVE("Web XMS Login Code - Retrieve"),
		WEB_XMS_LOGIN_PROMOTION_SHOWN("Web XMS Login Code - Promotion Shown"),
		SHARE_VIA("Share via"),
		DISTRIBUTION_LIST_LEFT("Distribution List - Left"),
		SET_FAVORITE("Favourites Set"),
		UNSET_FAVORITE("Favourites Unset"),
		EMAIL_VERIFICATION_LINK_OPENED("Email Verification over link - Link clicked"),
		EMAIL_VERIFICATION_SUCCESS("Email Verification over link - Success"),
		EMAIL_VERIFICATION_FAILED("Email Verification over link - Failed"),
		EMAIL_VERIFICATION_CODE_NOT_SENT("Email Verification over link - not sent"),
		EMAIL_VERIFICATION_REQUEST_SEND_SUCCESS("Email Verification over link - Request Send Success"),
		EMAIL_VERIFICATION_REQUEST_SEND_FAILURE("Email Verification over link - Request Send Failure"),
		EMAIL_VERIFICATION_REQUEST_RESEND_SUCCESS("Email Verification over link - Request Resend Success"),
		EMAIL_VERIFICATION_REQUEST_RESEND_FAILURE("Email Verification over link - Request Resend Failure"),
		EMAIL_CONVERSATION_HISTORY("Email conversation history"),
		PREFILL_PHONE_NUMBER("Prefill phone number"),
		CONTACT_OPENED_FROM_PHONEBOOK("Contact chat is opened from phonebook by pressing start conversation"),
		PIN_CONVERSATION("Pin conversation"),
		CONVERSATION_FROM_SHORTCUT("Shortcut action"),
        WIDGET_CREATION_STARTED("Widget creation - Started"),
		WIDGET_CREATION_SUCCESS("Widget creation - Success")
		;

		private String text;

		EventType(String text) {
			this.text = text;
		}

		public final String description() {
			return text;
		}
	}

	/**
	 * Debug log tag.
	 */
	private static final String tag = FlurryLogger.class.getSimpleName();

	/**
	 * Created eagerly when the class loads, so the agent settings in the constructor are applied
	 * before any caller can use the logger.
	 */
	private static FlurryLogger instance = new FlurryLogger();

	public static FlurryLogger getInstance() {
		return instance;
	}

	private boolean eventsEnabled;

	/**
	 * Agent options are set once for the process: log output, uncaught exception capture and HTTPS
	 * on, location reporting off.
	 */
	private FlurryLogger() {
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setUseHttps(true);

		FlurryAgent.setReportLocation(false);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		// The local flag gates the user, session, event and error calls below, while setLogEvents
		// toggles the agent's own event logging.
		eventsEnabled = enabled;
		FlurryAgent.setLogEvents(enabled);
	}

	@Override
	public final void setUser(String accountName) {
		// Skipped entirely while disabled; the id is not remembered for a later enable.
		if (eventsEnabled) {
			try {
				FlurryAgent.setUserId(accountName);
			} catch (Exception ignore) {
			}
		}
	}

	public final void startSession(Context context) {
		if (eventsEnabled) {
			try {
				// Starts a session only when enabled; the session is tied to this context and
				// ended by endSession with the same context.
				FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
			} catch (Exception ignore) {
			}
		}
	}

	public final void endSession(Context context) {
		if (eventsEnabled) {
			try {
				FlurryAgent.onEndSession(context);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Same as the string overload, using the constant's description as the event name.
	 */
	public final void logEvent(EventType eventType) {
		logEvent(eventType.description());
	}

	@Override
	public final void logEvent(String eventType) {
		if (eventsEnabled) {
			try {
				FlurryAgent.onEvent(eventType);
			} catch (Exception ignore) {
			}
		}
		// Written whether or not the event was sent; sent shows the flag value at that moment.
		Log2.debug(tag, "onEvent called with: {eventType = " + eventType + "}, sent = " + eventsEnabled);
	}

	public final void logEventWithParams(EventType eventType, EventParams params) {
		logEventWithParams(eventType.description(), params);
	}

	@Override
	public final void logEventWithParams(String eventType, EventParams params) {
		if (eventsEnabled) {
			try {
				// params.getMap() runs inside the try, so an exception from building the map is
				// swallowed like an agent error, but only when enabled.
				FlurryAgent.onEvent(eventType, params.getMap());
			} catch (Exception ignore) {
			}
		}
		Log2.debug(tag, "onEvent called with: {eventType = " + eventType + ", params = " + params + "}, sent = " + eventsEnabled);
	}
	
	@Override
	public final void logError(String errorId, String message, String throwable) {
		// errorId, message and the throwable's class name are passed through unchanged; any
		// exception from the agent is ignored.
		if (eventsEnabled) {
			try {
				FlurryAgent.onError(errorId, message, throwable);
			} catch (Exception ignore) {
			}
		}
		Log2.debug(tag, "onError called with: {errorId = " + errorId + ", message = " + message + ", errorClass = " + throwable + "}, sent = "
				+ eventsEnabled);
	}

}
