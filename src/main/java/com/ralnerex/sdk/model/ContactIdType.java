/*
 * Defines a fixed pair of contact id kinds, each pairing a key name with the
 * ExtendedContactProperty that holds that id on a contact. The private constructor numbers
 * instances in creation order, so NUMBER gets ordinal 0 and FACEBOOK_ID 1.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.NamedValue;

public final class ContactIdType implements NamedValue {
	public static final ContactIdType NUMBER = new ContactIdType( "number", ExtendedContactProperty.PHONE_CONTACT_ID );
	public static final ContactIdType FACEBOOK_ID = new ContactIdType( "facebookId", ExtendedContactProperty.FACEBOOK_ID );

	private final String key;
	private final ExtendedContactProperty contactProperty;
	private static int instanceCounter = 0;
	private final int ordinal;

	private ContactIdType( final String key, final ExtendedContactProperty contactProperty ) {
		this.ordinal = instanceCounter++;
		this.key = key;
		this.contactProperty = contactProperty;
	}

	@Override
	public final String getName() {
		return key;
	}

	public final ExtendedContactProperty getContactProperty() {
		return contactProperty;
	}

	private static final ContactIdType[] VALUES = { NUMBER, FACEBOOK_ID };

	public final String toString() {
		return key;
	}
}
