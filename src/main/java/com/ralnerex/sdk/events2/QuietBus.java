package com.ralnerex.sdk.events2;

import com.squareup.a.m;

/**
 * Bus implementation that quietly ignores the IllegalArgumentException thrown by a(Object).
 */
public final class QuietBus extends com.squareup.a.b {

	public QuietBus() {
		super(m.a);
	}

	/**
	 * Only IllegalArgumentException is dropped; any other exception still propagates.
	 */
	@Override
	public void a(Object event) {
		try {
			super.a(event);
		} catch (IllegalArgumentException ignored) {
		}
	}

}
