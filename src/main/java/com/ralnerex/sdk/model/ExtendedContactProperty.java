/*
 * Adds five more contact properties, all typed as String. Their indices continue the numbering
 * shared with ContactProperty, assigned in declaration order when this class is first initialized,
 * so each gets its own slot in a contact's value array; ContactIdType refers to two of them.
 */
package com.ralnerex.sdk.model;

public class ExtendedContactProperty extends ContactProperty {
	public static final ExtendedContactProperty ORIGINAL_PHONE_NUMBERS = new ExtendedContactProperty( "ORIGINAL_PHONE_NUMBERS", STRING_TYPE );
	public static final ExtendedContactProperty PHONE_NUMBERS = new ExtendedContactProperty( "PHONE_NUMBERS", STRING_TYPE );
	public static final ExtendedContactProperty DISPLAY_PICTURE = new ExtendedContactProperty( "DISPLAY_PICTURE", STRING_TYPE );
	public static final ExtendedContactProperty PHONE_CONTACT_ID = new ExtendedContactProperty( "PHONE_CONTACT_ID", STRING_TYPE );
	public static final ExtendedContactProperty FACEBOOK_ID = new ExtendedContactProperty( "FACEBOOK_ID", STRING_TYPE );

	protected ExtendedContactProperty( final String name, final Class valueType ) {
		super( name, valueType );
	}

	private static final ExtendedContactProperty[] VALUES = new ExtendedContactProperty[] { ORIGINAL_PHONE_NUMBERS, PHONE_NUMBERS, DISPLAY_PICTURE, PHONE_CONTACT_ID, FACEBOOK_ID };
}
