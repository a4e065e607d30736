/*
 * Routes static logging calls to one shared EventLogger, a ConsoleEventLogger until setDelegate
 * replaces it. The enabled flag and user live in the delegate and are never held here, so
 * setDelegate does not carry them over.
 */
package com.ralnerex.util;

public final class ErrorReporter {

	private static EventLogger delegate = new ConsoleEventLogger();

	public static void setDelegate(EventLogger listener) {
		ErrorReporter.delegate = listener;
	}

	public static void setEnabled(boolean enable) {
		delegate.setEnabled(enable);
		Log2.debug("EventLogger", "Setting EventLogger for ACME: "
				+ (enable ? "ENABLED" : "DISABLED"));
	}
	
	public static void setUser(String msisdn) {
		delegate.setUser(msisdn);
	}

	public static void log(final String eventName) {
		delegate.logEvent(eventName);
	}

	public static void report(final String eventName,
			final EventParams params) {
		delegate.logEventWithParams(eventName, params);
	}

	public static void logError(final String errcode, final String errmsg,
			final String userInfo) {
		delegate.logError(errcode, errmsg, userInfo);
	}

	/**
	 * Same as logError; this overload of report is chosen by its three string arguments.
	 */
	public static void report(final String errcode, final String errmsg, final String userInfo) {
		logError(errcode, errmsg, userInfo);
	}

}
