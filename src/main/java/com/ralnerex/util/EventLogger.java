/*
 * Sink that ErrorReporter forwards to: an on/off switch, a current user, and plain, parameterised
 * and error logging.
 */
package com.ralnerex.util;

public interface EventLogger {

	void setEnabled(boolean enable);
	
	void setUser(String user);
	
	void logEvent(String eventName);

	void logEventWithParams(String eventName, EventParams params);

	void logError(final String errcode, final String errmsg,
			final String userInfo);
}
