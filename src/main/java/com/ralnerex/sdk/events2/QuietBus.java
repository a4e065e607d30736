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
	 * A second register of the same object, or an unregister of one that is not registered, is
	 * dropped as well: a subclass's onResume and onPause repeat what its base class does.
	 */
	@Override
	public void register(Object object) {
		try {
			super.register(object);
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Override
	public void unregister(Object object) {
		try {
			super.unregister(object);
		} catch (IllegalArgumentException ignored) {
		}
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
