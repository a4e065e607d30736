/*
 * Fixed set of five phone-type constants built as a type-safe enumeration. The private constructor
 * numbers each instance from a shared counter in declaration order, from MAIN at 0 to UNKNOWN at
 * 4. Equality and hashing compare both the label and the ordinal.
 */
package com.ralnerex.sdk;

final public class PhoneType {

    public static final PhoneType MAIN = new PhoneType("MAIN");
    public static final PhoneType HOME = new PhoneType("HOME");
    public static final PhoneType MOBILE = new PhoneType("MOBILE");
    public static final PhoneType WORK = new PhoneType("WORK");
    public static final PhoneType UNKNOWN = new PhoneType("UNKNOWN");
    private static final PhoneType[] ALL_TYPES = new PhoneType[]{MAIN, HOME, MOBILE, WORK, UNKNOWN};

    /**
     * Static initializers run in textual order, so the constants have already taken 0 to 4 before
     * this line sets the counter back to 0. A constant declared below this line would therefore
     * start again at 0.
     */
    private static int nextOrdinal = 0;
    private final int ordinal;
    private final String label;

    private PhoneType(String label) {
        this.ordinal = nextOrdinal++;
        this.label = label;
    }

    public final String toString() {
        return label;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        PhoneType other = (PhoneType) obj;
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (ordinal != other.ordinal) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ordinal;
        return result;
    }
}
