/*
 * Immutable pair of a string value and a PhoneType, for example a number tagged MOBILE. toString
 * gives only the value, while equals and hashCode use both fields. Two instances with equal values
 * and equal types therefore behave as the same key in a Hashtable.
 */
package com.ralnerex.sdk;

/**
 * A value with an accompanying phone type, e.g. a phone number that is
 * labeled with MOBILE.
 */
final public class TypedValue2 {

    private final String value;
    private final PhoneType type;

    public TypedValue2(String value, PhoneType type) {
        this.value = value;
        this.type = type;
    }

    public final String getValue() {
        return value;
    }

    public final PhoneType getType() {
        return this.type;
    }

    public final String toString() {
        return value;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class check rejects any object that is not a TypedValue2. A null field matches
        // only another null field.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        TypedValue2 other = (TypedValue2) obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals compares, using 31 as the multiplier, and a
        // null field adds 0.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }
}
