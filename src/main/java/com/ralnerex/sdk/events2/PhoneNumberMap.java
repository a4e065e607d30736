package com.ralnerex.sdk.events2;

import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hashtable wrapper where the keys are normalized phone numbers.
 * This map does not override equals or hashCode.
 */
public final class PhoneNumberMap {

	/**
	 * Keys are stored only in normalized form, so lookups must normalize first.
	 */
	private final Hashtable entries = new Hashtable();
	
	public void put(String phone, Object value) {
		phone = normalizePhone(phone);
		// Numbers shorter than 6 characters after stripping are silently dropped.
		if (phone != null) {
			entries.put(phone, value);
		}
	}
	
	public Object get(String phone) {
		phone = normalizePhone(phone);
		return (phone != null) ? entries.get(phone) : null;
	}
	
	public boolean hasKey(String phone) {
		phone = normalizePhone(phone);
		return (phone != null) && entries.containsKey(phone);
	}
	
	/**
	 * Elements must be TypedValue2, or a ClassCastException is thrown. Stops at the first match.
	 */
	public boolean containsAny(Enumeration phones) {
		while (phones.hasMoreElements()) {
			final TypedValue2 entry = (TypedValue2) phones.nextElement();
			if (hasKey(entry.getValue())) {
				return true;
			}
		}
		return false;
	}
		
	// Check if both are the same phone
	public static boolean samePhone(String phone1, String phone2) {
		phone1 = normalizePhone(phone1);	
		// If phone1 normalizes to null, the result is true only when phone2 is literally null.
		return (phone1 != null) ? phone1.equals(normalizePhone(phone2)) : (phone2 == null);
	}
	
	private static String normalizePhone(String phone) {
		if (phone != null) {
			// Strip spaces, dashes, dots and semicolons
			phone = StringUtils.replaceAll(phone, " ", "");
			phone = StringUtils.replaceAll(phone, "-", "");
			phone = StringUtils.replaceAll(phone, ".", "");
			phone = StringUtils.replaceAll(phone, ";", "");
		}
		// Compare the last 6 characters and ignore the rest
		return (phone != null) && phone.length() >= 6 ? phone.substring(phone.length() - 6) : null;
	}

}
