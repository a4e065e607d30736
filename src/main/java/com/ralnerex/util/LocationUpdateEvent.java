/*
 * Checked exception type, an IOException subclass, with or without a message.
 */
package com.ralnerex.util;

import java.io.IOException;

public final class LocationUpdateEvent extends IOException {

	public LocationUpdateEvent() {
		super();
	}

	public LocationUpdateEvent(String message) {
		super(message);
	}
}
