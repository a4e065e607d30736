/*
 * Describes a typed contact attribute: a name, the Class its values take and an index unique
 * across this class and its subclasses. ContactBase uses the index as the slot in its value array,
 * and parseValue turns a string from a Hashtable keyed by the name into a value of that type.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.NamedValue;

import java.util.Hashtable;

public class ContactProperty implements NamedValue {

	protected static final Class STRING_TYPE = new String().getClass();
	protected static final Class BOOLEAN_TYPE = Boolean.TRUE.getClass(); 
	protected static final Class INTEGER_TYPE = new Integer(0).getClass();
	protected static final Class LONG_TYPE = new Long(0).getClass();
	protected static final Class DOUBLE_TYPE = new Double(0).getClass();
	protected static final Class TYPE_STRING = STRING_TYPE;
	protected static final Class TYPE_BOOLEAN = BOOLEAN_TYPE;
	protected static final Class TYPE_LONG = LONG_TYPE;
	
	private static int instanceCounter = 0;
	
	private final String name;
	private final Class valueType;
	private final int index;
	
	protected ContactProperty(final String name, final Class valueType) {
		// The counter is shared with subclasses, so indices follow creation order across all of
		// them; DISPLAY_NAME gets 0 and REGISTERED_NAME 1.
		this.index = instanceCounter++;
		this.name = name;
		this.valueType = valueType;
	}

	/**
	 * @return text name such as <code>ContactProperty.FOO.getName()</code> returns <em>"FOO"</em>
	 */
	@Override
	public final String getName() {
		return name;
	}

	public final Class getValueType() {
		return valueType;
	}

	public String toString() {
		return name;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final Object parseValue(final Hashtable info) {
		final String valueStr = (String)info.get(name);
		Object value = valueStr;
		if (valueStr == null) {
			value = null;
		}
		else if (valueType == STRING_TYPE) {
			value = valueStr;
		}
		else if (valueType == BOOLEAN_TYPE) {
			// Only "true" and "1" map to TRUE; any other text, such as "yes", is FALSE.
			value = ("true".equals(valueStr) || "1".equals(valueStr)) ? Boolean.TRUE : Boolean.FALSE; 
		}
		else if (valueType == LONG_TYPE) {
			// Non-numeric text makes the long and int branches throw NumberFormatException; double
			// and other types keep the raw string.
			value = new Long(Long.parseLong(valueStr));
		}
		else if (valueType == INTEGER_TYPE) {
			value = Integer.valueOf(valueStr);
		}
		return value;
	}

	public static final ContactProperty DISPLAY_NAME = new ContactProperty("DISPLAY_NAME", STRING_TYPE);
	public static final ContactProperty REGISTERED_NAME = new ContactProperty( "REGISTERED_NAME", STRING_TYPE );

	private static final ContactProperty[] VALUES = new ContactProperty[]{DISPLAY_NAME,REGISTERED_NAME};
	public static final ContactProperty[] ALL = new ContactProperty[]{DISPLAY_NAME,REGISTERED_NAME};
}
