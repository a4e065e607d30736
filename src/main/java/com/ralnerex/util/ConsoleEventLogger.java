/*
 * Prints event and error records to standard output, each stamped with the current time in
 * milliseconds and the last stored user; while disabled nothing is printed and setUser stores
 * nothing.
 */
package com.ralnerex.util;

final class ConsoleEventLogger implements EventLogger {

	String user;

	boolean enabled;

	@Override
	public final void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	@Override
	public final void setUser(String msisdn) {
		// The user is stored only while enabled, so a setUser made before setEnabled(true) is lost
		// and records print the user as null.
		if (enabled) {
			this.user = msisdn;
		}
	}

	@Override
	public final void logEventWithParams(final String eventName,
			final EventParams params) {
		if (enabled) {
			System.out.println("###{" + System.currentTimeMillis() + "} USER ["
					+ user + "] EVENT [" + eventName + "]: " + params);
		}
	}

	@Override
	public final void logEvent(final String eventName) {
		if (enabled) {
			System.out.println("###{" + System.currentTimeMillis() + "} USER ["
					+ user + "] EVENT [" + eventName + "]");
		}
	}

	@Override
	public final void logError(final String errcode, final String errmsg,
			final String userInfo) {
		if (enabled) {
			System.out.println("###{" + System.currentTimeMillis() + "} USER ["
					+ user + "] ERROR [" + errmsg + " - " + errcode + "]"
					+ userInfo);
		}
	}

}
