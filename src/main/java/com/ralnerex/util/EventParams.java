/*
 * Holds string key-value pairs for an event, storing ints, longs, booleans and char sequences in
 * their string form. Equality and hash code follow the map contents.
 */
package com.ralnerex.util;

import java.util.Hashtable;
import java.util.Map;

public final class EventParams {

	private Hashtable<String,String> map;

	public EventParams() {
		this(2);
	}

	public EventParams(int capasity) {
		// capasity only sets the Hashtable's initial size; it grows beyond it.
		map = new Hashtable<String,String>(capasity);
	}

	public final void put(final String key, final String value) {
		// Hashtable throws NullPointerException on a null key or value, and a repeated key
		// replaces the earlier value.
		map.put(key, value);
	}

	public final void putInt(final String key, final int value) {
		map.put(key, Integer.toString(value));
	}

	public final void putLong(final String key, final long value) {
		map.put(key, Long.toString(value));
	}

	public final void putBoolean(final String key, final boolean value) {
		map.put(key, String.valueOf(value));
	}

	public final void putCharSequence(final String key,
			final CharSequence value) {
		// String.valueOf turns a null CharSequence into the text "null", so unlike put this stores
		// a value instead of throwing.
		map.put(key, String.valueOf(value));
	}

    @Override
    public final String toString() {
        return map.toString();
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
                return true;
        if (obj == null || getClass() != obj.getClass())
                return false;
        EventParams equalsChk = (EventParams) obj;
        return this.map.equals(equalsChk.map);
    }
    
    @Override
    public final int hashCode() {
        return map.hashCode();
    }

    /**
     * Returns the backing map itself, so changes made through it alter these params.
     */
    public final Map<String,String> getMap() {
        return map;
    }
}
