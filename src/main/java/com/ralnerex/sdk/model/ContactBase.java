package com.ralnerex.sdk.model;

/**
 * Values live in an array indexed by ContactProperty.getIndex(). Identity for equals and hashCode
 * comes only from getContactId().
 */
public abstract class ContactBase {

	
	private Object[] values;

	/**
	 * Create an empty instance.  Use {@link #setProperty(ContactProperty, Object)} to populate.
	 */
	public ContactBase()
	{
		values = new Object[40];
	}
	
	/**
	 * Create a clone of the supplied instance.  The cloned instance will
	 * return <code>SDKUtils.strEquals(getString(ContactProperty.DISPLAY_NAME), other.getString(ContactProperty.DISPLAY_NAME))<code>
	 * @param other -- the data to populate our internal details from.
	 * @throws NullPointerException if <code>other</code> is null
	 */
	public ContactBase(final ContactBase other)
	{
		// Shallow copy: the new array keeps the same length and refers to the same value objects.
		values = new Object[other.values.length];
		System.arraycopy(other.values, 0, values, 0, values.length);
	}
	
	/**
	 * Returns the contact ID.
	 * @return the contact ID
	 */
	public abstract String getContactId();

	public void setProperty( final ContactProperty key, final Object value ) {
		if( key == null ) {
			throw new IllegalArgumentException( "Contact property cannot be null" );
		}
		int index = key.getIndex();
		if( value != null ) {
			// Only a non-null value grows the array. Clearing an index past the end does nothing,
			// because getValueAt already reads that index as null.
			ensureCapacity( index );
			values[index] = value;
		}
		else {
			if( index < values.length ) {
				values[index] = null;
			}
		}
	}
	
	private void ensureCapacity( final int size ) {
		// Grows in steps of 10 until the index fits, e.g. index 57 with length 40 grows to 50,
		// then to 60.
		while( size >= values.length ) {
			Object[] v2 = new Object[values.length + 10];
			System.arraycopy( values, 0, v2, 0, values.length );
			values = v2;
		}
	}

	public final Object getProperty( final ContactProperty key ) {
		return getValueAt( key.getIndex() );
	}
	
	/**
	 * @return String.valueOf( getProperty( key ) ), or an empty string if the value is not set
	 */
	public final String getString(final ContactProperty key) {
		final Object value = getProperty(key);
		return value != null ? String.valueOf(value) : "";
	}
	
	/**
	 * @return true iff the value for <code>key</code> exists and is <code>Boolean.TRUE</code>
	 */
	public final boolean getBoolean(final ContactProperty key) {
		final Object value = getProperty(key);
		// A value that is not a Boolean throws ClassCastException.
		return value != null && ((Boolean)value).booleanValue();
	}

	/**
	 * Returns the potentially non human-friendly name, most useful in debugging situations
	 */
	public String toString() {
		return String.valueOf(values[ContactProperty.DISPLAY_NAME.getIndex()]);
	}
	
	public final String toDebugString() {
		final StringBuffer sb = new StringBuffer(String.valueOf(getClass()));
		sb.append(" {\n");
		for(int i=0;i<values.length;i++) {
			if (values[i] != null) {
				sb.append(values[i]).append('\n');
			}
		}
		sb.append("}\n");
		return sb.toString();
	}
	
	public final int getInt(final ContactProperty key) {
		// An unset value becomes the text "null" and throws NumberFormatException.
		return Integer.parseInt( String.valueOf(getValueAt(key.getIndex()) ) );
	}
	
	private Object getValueAt(final int index) {
		return index < values.length ? values[index] : null;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( getContactId() == null ) ? 0 : getContactId().hashCode() );
		return result;
	}


	public boolean equals( final Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		if ( getClass() != obj.getClass() ) {
			return false;
		}
		final ContactBase other = (ContactBase) obj;
		if ( getContactId() == null ) {
			if ( other.getContactId() != null ) {
				return false;
			}
		} else if ( !getContactId().equals( other.getContactId() ) ) {
			return false;
		}
		return true;
	}
	
}
